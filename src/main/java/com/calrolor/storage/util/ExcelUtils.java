/*
 * Turns one workbook sheet into plain Java values. readSheet opens the file, takes the sheet's
 * first physical row as headers and each later row as a list of cell values by column position.
 * readRow fills gaps with null so positions stay aligned, and cellValue maps each cell to String,
 * Long, Double, Boolean, Date or null. No state is kept, and each call opens and closes the
 * workbook.
 */
package com.calrolor.storage.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 读取工具：首行为表头，其后每行按列位置取值。
 */
public final class ExcelUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ExcelUtils() {
    }

    /**
     * Reads one sheet by index. A sheet index the workbook lacks gives an empty sheet; a file that
     * cannot be read throws.
     */
    public static ExcelSheet readSheet(Path file, int sheetIndex) {
        // Try-with-resources closes the stream and the workbook on every exit, including the early
        // empty return.
        try (InputStream in = Files.newInputStream(file); Workbook workbook = WorkbookFactory.create(in)) {
            // An out-of-range index, negative included, gives empty headers and rows rather than
            // an exception.
            if (sheetIndex < 0 || sheetIndex >= workbook.getNumberOfSheets()) {
                return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
            }
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            List<String> headers = new ArrayList<String>();
            // If the first row is absent, getRow gives null and readRow's null check yields no
            // headers. Empty header cells become empty strings so later positions still line up.
            for (Object value : readRow(sheet.getRow(sheet.getFirstRowNum()))) {
                headers.add(value == null ? "" : String.valueOf(value).trim());
            }
            List<List<Object>> rows = new ArrayList<List<Object>>();
            // Rows never written in the file come back null and are skipped, so a row's index in
            // the list need not match its sheet row number.
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row != null) {
                    rows.add(readRow(row));
                }
            }
            return new ExcelSheet(headers, rows);
        } catch (IOException e) {
            throw new UncheckedIOException("无法读取 Excel 文件: " + file, e);
        }
    }

    private static List<Object> readRow(Row row) {
        List<Object> values = new ArrayList<Object>();
        if (row == null) {
            return values;
        }
        // getLastCellNum is one past the last cell index, and -1 for a row without cells, so such
        // a row yields an empty list.
        for (int c = 0; c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            values.add(cell == null ? null : cellValue(cell, cell.getCellType()));
        }
        return values;
    }

    /**
     * A formula cell is read through its cached result type. Whole numbers come back as Long, so
     * a code cell 101 reads "101" rather than "101.0".
     */
    private static Object cellValue(Cell cell, CellType type) {
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Date-formatted numbers come back as java.util.Date, not as the serial number.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                double numeric = cell.getNumericCellValue();
                // rint equality picks whole values, and the bound keeps the long cast from
                // overflowing. For example 1200.0 becomes Long 1200, while 1234.5 stays a Double.
                if (numeric == Math.rint(numeric) && Math.abs(numeric) < Long.MAX_VALUE) {
                    return Long.valueOf((long) numeric);
                }
                return Double.valueOf(numeric);
            case BOOLEAN:
                return Boolean.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // Re-dispatches on the type of the formula's last computed value; the formula
                // itself is not evaluated here.
                return cellValue(cell, cell.getCachedFormulaResultType());
            // Blank, error and other cell types read as null.
            default:
                return null;
        }
    }
}
