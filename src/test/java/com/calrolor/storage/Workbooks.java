/*
 * Builds small .xlsx test fixtures with Apache POI. writeStandard lays out a fixed folder of
 * inbound, product, order, assembly and mapping workbooks by calling write once per file, and
 * march pins most fixture dates to one month.
 */
package com.calrolor.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the small workbooks that the tests read: one Object[][] a sheet, its first row the
 * header row. A LocalDate becomes a date cell, a Number a numeric cell, null no cell.
 */
final class Workbooks {

    /**
     * Only static helpers, so no instances are made.
     */
    private Workbooks() {
    }

    static LocalDate march(int day) {
        // Fixed year and month; march(3) gives 2024-03-03, and a day outside 1 to 31 makes
        // LocalDate.of throw.
        return LocalDate.of(2024, 3, day);
    }

    static void write(Path file, Object[][]... sheets) throws IOException {
        // Files.newOutputStream does not create missing folders, so the parent path is made first;
        // existing folders are left as they are.
        Files.createDirectories(file.getParent());
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            // One style is shared by every date cell in every sheet rather than one per cell.
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            for (Object[][] rows : sheets) {
                // Sheets are added in argument order, so a reader indexing sheets sees them in
                // that order.
                Sheet sheet = workbook.createSheet();
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    // Rows may differ in length because each row's own length bounds the loop.
                    for (int c = 0; c < rows[r].length; c++) {
                        Object value = rows[r][c];
                        if (value == null) {
                            continue;
                        }
                        Cell cell = row.createCell(c);
                        if (value instanceof Number) {
                            // Every number is stored as a double, so 100 is written as 100.0.
                            cell.setCellValue(((Number) value).doubleValue());
                        } else if (value instanceof LocalDate) {
                            cell.setCellValue((LocalDate) value);
                            // Without this format the date cell would show as a plain serial
                            // number.
                            cell.setCellStyle(dateStyle);
                        } else {
                            // An empty string still creates a text cell, unlike null, which leaves
                            // the cell absent.
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
            workbook.write(out);
        }
    }

    /**
     * The data folder of StorageApiTest. Finished A100, B200 and C300 (C300 oversold), the
     * semi-finished SEMI-1 and the accessory ACC-1 (received in February); SEMI-1's assembly output
     * reaches finished A100 through the mapping sheet.
     */
    static void writeStandard(Path base) throws IOException {
        write(base.resolve("入库数据/入库单.xlsx"), new Object[][]{
                {"业务日期", "产品代码", "数量", "实际金额"},
                {march(1), "A100", 100, 1000},
                {march(1), "B200", 120, 3000},
                {march(1), "C300", 10, 6000},
                {march(1), "SEMI-1", 30, 0},
                {LocalDate.of(2024, 2, 20), "ACC-1", 25, 0}});
        write(base.resolve("入库数据/产品资料.xlsx"), new Object[][]{
                {"产品代码", "产品名称", "分类", "属性", "SPU", "单价"},
                {"A100", "甲", "成品", "A", "S1", 10},
                {"B200", "乙", "成品", "A", "S1", 20},
                {"C300", "丙", "成品", "B", "S2", 30},
                {"SEMI-1", "内芯", "半成品", "", "", 1},
                {"ACC-1", "配件", "配件", "", "", 1}});
        write(base.resolve("销售数据/订单.xlsx"), new Object[][]{
                {"商家编码", "购买数量", "订单创建时间"},
                {"A100", 40, march(3)},
                {"B200", 10, march(2)},
                {"B200", 10, march(3)},
                {"C300", 30, march(2)}});
        // The first sheet holds only a one-cell row, and the data rows sit on the second sheet.
        write(base.resolve("半成品组装/组装单.xlsx"), new Object[][]{{"汇总"}}, new Object[][]{
                {"产品编码", "数量", "日期"},
                {"SEMI-1", 5, march(2)}});
        // The null leaves the third column's cell absent in this row.
        write(base.resolve("半成品组装/匹配表.xlsx"), new Object[][]{
                {"成品编码", "内芯", "外壳", "配件"},
                {"A100", "SEMI-1", null, "ACC-1"}});
    }
}
