/*
 * Builds the response map that becomes the JSON body; success() always sets code 200 and the
 * message.
 */
package com.calrolor.common.core.domain;

import java.util.HashMap;

/**
 * 接口统一返回结果：code、msg 与可选的 data，序列化为一个 JSON 对象。
 */
public class AjaxResult extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public static AjaxResult success() {
        return success(null);
    }

    public static AjaxResult success(Object data) {
        AjaxResult result = new AjaxResult();
        result.put("code", 200);
        result.put("msg", "操作成功");
        // A null payload leaves the data key out, so the JSON body has no data field rather than a
        // null one.
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }
}
