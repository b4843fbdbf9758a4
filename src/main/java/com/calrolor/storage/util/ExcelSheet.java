package com.calrolor.storage.util;

import java.util.List;

/**
 * One read sheet: the header row's texts and each later row's cell values by column position.
 */
public class ExcelSheet {
    private final List<String> headers;
    private final List<List<Object>> rows;

    /**
     * Both lists are kept as passed, not copied; a row may be shorter or longer than the headers.
     */
    public ExcelSheet(List<String> headers, List<List<Object>> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<List<Object>> getRows() {
        return rows;
    }
}
