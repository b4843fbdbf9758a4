/*
 * Manages semi-finished products under /api/semi-product. It offers statistics, a paged
 * keyword/status/category search, CRUD by numeric id, turnover analysis, BOM lookup by product
 * code, and assembly capacity. Each handler forwards its arguments to SemiProductService and wraps
 * the result with AjaxResult.success. Delete is the exception: it returns an empty success.
 */
package com.calrolor.storage.controller;

import com.calrolor.common.annotation.Anonymous;
import com.calrolor.common.core.domain.AjaxResult;
import com.calrolor.storage.service.SemiProductService;

import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 半成品管理模块接口。
 */
@RestController
@RequestMapping("/api/semi-product")
@Anonymous
public class SemiProductController {

    private final SemiProductService semiProductService;

    public SemiProductController(SemiProductService semiProductService) {
        this.semiProductService = semiProductService;
    }

    @GetMapping("/statistics")
    public AjaxResult getStatistics() {
        return AjaxResult.success(semiProductService.getStatistics());
    }

    /**
     * page and pageSize default to 1 and 10. keyword, status and category are null when omitted,
     * and all five are forwarded untouched.
     */
    @GetMapping("/list")
    public AjaxResult getList(@RequestParam(value = "page", defaultValue = "1") int page,
                              @RequestParam(value = "pageSize", defaultValue = "10") int pageSize,
                              @RequestParam(value = "keyword", required = false) String keyword,
                              @RequestParam(value = "status", required = false) String status,
                              @RequestParam(value = "category", required = false) String category) {
        return AjaxResult.success(semiProductService.getList(page, pageSize, keyword, status, category));
    }

    /**
     * Literal paths such as "/statistics", "/list", "/turnover-analysis" and "/assembly-capacity"
     * win over this pattern in Spring's matching. Any other segment must parse as int.
     */
    @GetMapping("/{id}")
    public AjaxResult getDetail(@PathVariable("id") int id) {
        return AjaxResult.success(semiProductService.getDetail(id));
    }

    /**
     * Create is mapped to the base path itself. The body is optional, so the service may receive
     * null.
     */
    @PostMapping
    public AjaxResult create(@RequestBody(required = false) Map<String, Object> payload) {
        return AjaxResult.success(semiProductService.create(payload));
    }

    @PutMapping("/{id}")
    public AjaxResult update(@PathVariable("id") int id,
                              @RequestBody(required = false) Map<String, Object> payload) {
        // The id comes from the path, and the payload may be null when no body is sent.
        return AjaxResult.success(semiProductService.update(id, payload));
    }

    @DeleteMapping("/{id}")
    public AjaxResult delete(@PathVariable("id") int id) {
        // The return value, if any, is not used. The response is success whenever delete completes
        // without an exception.
        semiProductService.delete(id);
        return AjaxResult.success();
    }

    @GetMapping("/turnover-analysis")
    public AjaxResult getTurnoverAnalysis() {
        return AjaxResult.success(semiProductService.getTurnoverAnalysis());
    }

    /**
     * productCode stays a String, so any segment text reaches the service with no conversion step.
     */
    @GetMapping("/bom/{productCode}")
    public AjaxResult getBomRelation(@PathVariable("productCode") String productCode) {
        return AjaxResult.success(semiProductService.getBomRelation(productCode));
    }

    @GetMapping("/assembly-capacity")
    public AjaxResult getAssemblyCapacity() {
        // Takes no input; it wraps whatever the service computes.
        return AjaxResult.success(semiProductService.getAssemblyCapacity());
    }
}
