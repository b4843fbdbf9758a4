/*
 * Checks the loader and services directly, without Spring. Each test writes its workbooks into a
 * fresh temp folder, and loader() builds a new StorageDataLoader on that folder, so every test
 * sees only its own rows. Services are constructed over that loader. Risk weights go through
 * static StorageSettings, so resetWeights restores the defaults after each test.
 */
package com.calrolor.storage;

import static com.calrolor.storage.Workbooks.march;
import static com.calrolor.storage.Workbooks.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calrolor.storage.config.StorageSettings;
import com.calrolor.storage.model.AssemblyRecord;
import com.calrolor.storage.model.ProductInfo;
import com.calrolor.storage.model.PurchaseRecord;
import com.calrolor.storage.model.SalesRecord;
import com.calrolor.storage.service.InventoryService;
import com.calrolor.storage.service.RiskService;
import com.calrolor.storage.service.SemiProductService;
import com.calrolor.storage.service.StorageDataLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules that the jobs rest on, each over a data folder of its own.
 */
class StorageRulesTest {

    @TempDir
    Path base;

    @AfterEach
    void resetWeights() {
        StorageSettings.updateRiskWeights(new HashMap<String, Object>(StorageSettings.DEFAULT_RISK_WEIGHTS));
    }

    /**
     * The private path field is set by reflection, and it must be set before init runs.
     */
    private StorageDataLoader loader() {
        StorageDataLoader loader = new StorageDataLoader();
        ReflectionTestUtils.setField(loader, "storageDataPath", base.toString());
        loader.init();
        return loader;
    }

    /**
     * Writes the receipts workbook with a header row of date, product code, quantity and amount,
     * followed by the given rows.
     */
    private void receipts(Object[]... rows) throws Exception {
        Object[][] sheet = new Object[rows.length + 1][];
        sheet[0] = new Object[]{"业务日期", "产品代码", "数量", "实际金额"};
        System.arraycopy(rows, 0, sheet, 1, rows.length);
        write(base.resolve("入库数据/入库单.xlsx"), sheet);
    }

    @Test
    void columnsAreFoundByHeaderWordsElseByPosition() throws Exception {
        // Headers in another order; "入库数量" holds "数量". A row without a code is skipped, a
        // numeric code reads as whole text, thousands separators are dropped.
        write(base.resolve("入库数据/入库单.xlsx"), new Object[][]{
                {"实际金额", "入库数量", "产品编码", "业务日期"},
                {"1,234.5", "1,200", "A1", "2024/3/5"},
                {9, 9, "  ", "2024/3/6"},
                {7, 2, 101, march(6)}});
        // No header word matches: positions 0 to 2; the price's position 6 lies past the six
        // headers, so it reads as no price even though the row holds one.
        write(base.resolve("销售数据/订单.xlsx"), new Object[][]{{"x", "y", "z"}, {"S1", 4, "2024-03-07"}});
        // The price at position 6 lies beyond the six headers. The attribute comes from an empty
        // cell.
        write(base.resolve("入库数据/产品资料.xlsx"), new Object[][]{
                {"c0", "c1", "c2", "c3", "c4", "c5"},
                {"P1", "名称", "", "", "成品", "SPU-1", 9.9}});
        StorageDataLoader loader = loader();

        List<PurchaseRecord> purchases = loader.getPurchaseRecords();
        // The row whose code is only spaces is dropped, leaving two of the three rows.
        assertEquals(2, purchases.size());
        assertEquals("A1", purchases.get(0).getProductCode());
        assertEquals(1200d, purchases.get(0).getQuantity());
        // The text "1,234.5" parses once the separator is dropped, and the text date "2024/3/5"
        // gives March 5.
        assertEquals(1234.5d, purchases.get(0).getAmount());
        assertEquals(march(5), purchases.get(0).getDate());
        // The numeric cell 101 is read as Long, so the code is "101", not "101.0".
        assertEquals("101", purchases.get(1).getProductCode());
        assertEquals(march(6), purchases.get(1).getDate());

        SalesRecord sale = loader.getSalesRecords().get(0);
        assertEquals(Arrays.asList("S1", 4d, march(7)), Arrays.asList(sale.getProductCode(), sale.getQuantity(), sale.getDate()));

        ProductInfo info = loader.getProductInfo().get(0);
        assertEquals(Arrays.asList("P1", "名称", "成品", "SPU-1", ""),
                Arrays.asList(info.getProductCode(), info.getProductName(), info.getCategory(), info.getSpuName(), info.getAttribute()));
        // No price is read, because its column has no header.
        assertNull(info.getPrice());
    }

    @Test
    void datesReadFromDateCellsAndText() throws Exception {
        write(base.resolve("销售数据/订单.xlsx"), new Object[][]{
                {"商家编码", "购买数量", "订单创建时间"},
                {"S", 1, march(5)}, {"S", 1, "2024/3/5"}, {"S", 1, "2024/3/5 10:30"},
                {"S", 1, "2024-03-05 10:30:00"}, {"S", 1, "2024.3.5"}, {"S", 1, "昨天"}, {"S", 1, null}});
        List<LocalDate> dates = loader().getSalesRecords().stream().map(SalesRecord::getDate).collect(Collectors.toList());
        // The date cell and the four text forms (slashes, slashes with time, dashes with seconds,
        // dots) all give March 5. The unparseable text and the empty cell both give null.
        assertEquals(Arrays.asList(march(5), march(5), march(5), march(5), march(5), null, null), dates);
    }

    @Test
    void assemblyIsReadFromTheSecondSheetWithoutEmptyQuantities() throws Exception {
        // The first sheet is ignored. On the second, the zero-quantity row is dropped, leaving
        // only S1.
        write(base.resolve("半成品组装/组装单.xlsx"),
                new Object[][]{{"产品编码", "数量", "日期"}, {"FIRST-SHEET", 99, march(1)}},
                new Object[][]{{"半成品", "数量", "日期"}, {"S1", 5, march(2)}, {"S2", 0, march(2)}});
        List<AssemblyRecord> records = loader().getAssemblyRecords();
        assertEquals(1, records.size());
        assertEquals(Arrays.asList("S1", 5d, march(2)),
                Arrays.asList(records.get(0).getProductCode(), records.get(0).getQuantity(), records.get(0).getDate()));
    }

    @Test
    void anUnreadableWorkbookFailsItsLoadAndIsReadAgainOnNextUse() throws Exception {
        Files.createDirectories(base.resolve("入库数据"));
        Files.write(base.resolve("入库数据/入库单.xlsx"), "not a workbook".getBytes());
        StorageDataLoader loader = loader();
        // Bytes that are not a workbook make the read throw, here seen as a RuntimeException.
        assertThrows(RuntimeException.class, loader::getPurchaseRecords);
        receipts(new Object[]{march(1), "A1", 3, 30});
        // Once the file is fixed, the same loader reads it on the next call, so the earlier
        // failure was not kept.
        assertEquals(3d, loader.getPurchaseRecords().get(0).getQuantity());
    }

    @Test
    void aMissingWorkbookIsNotReadFromAnotherOneOfItsFolder() throws Exception {
        receipts(new Object[]{march(1), "A1", 3, 30});
        write(base.resolve("销售数据/export.xlsx"), new Object[][]{{"商家编码", "购买数量"}, {"A1", 2}});
        StorageDataLoader loader = loader();
        // The receipts folder has no product-info workbook, and the receipts workbook beside it is
        // not read in its place, so product info stays empty.
        assertEquals(Collections.emptyList(), loader.getProductInfo());
        // A workbook named for no other one is still taken in place of a missing one.
        assertEquals(2d, loader.getSalesRecords().get(0).getQuantity());
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> riskColumn(RiskService service, String column) {
        // Page 1 of 50 covers every code the tests write. The map turns each code into the
        // column's value as a string.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) service.getRiskList(1, 50, null, null).get("list");
        return rows.stream().collect(Collectors.toMap(row -> (String) row.get("productCode"), row -> String.valueOf(row.get(column))));
    }

    @Test
    void riskLevelsFollowTheRoundedHealthScore() throws Exception {
        // No sales and no spend: with only the capital weight left, the health score is that weight.
        receipts(new Object[]{march(1), "P", 10, 0});
        // With only receipts of 10 and zero amount, coverage, turnover and trend weights are
        // zeroed so the health score equals the capital weight.
        RiskService service = new RiskService(loader());
        Map<String, Object> weights = new HashMap<>();
        weights.put("coverageWeight", 0);
        weights.put("turnoverWeight", 0);
        weights.put("trendWeight", 0);
        double[] capital = {80, 79.5, 79.4, 60, 59.4, 40, 39.4};
        // The levels show rounding before the thresholds: 79.5 rounds to 80 and is safe, while
        // 79.4 rounds to 79 and is info. Likewise 59.4 gives 59 and a warning, and 39.4 gives 39
        // and critical.
        String[] levels = {"safe", "safe", "info", "info", "warning", "warning", "critical"};
        for (int i = 0; i < capital.length; i++) {
            weights.put("capitalWeight", capital[i]);
            service.updateRiskSettings(weights);
            assertEquals(levels[i], riskColumn(service, "riskLevel").get("P"), "capital weight " + capital[i]);
        }
    }

    @Test
    void riskTypesFollowCoverageSalesAndTurnover() throws Exception {
        // Each code: received, sold per day (one day unless said). Coverage = stock / daily sales.
        receipts(new Object[]{march(1), "STOCKOUT", 39, 1}, new Object[]{march(1), "COVER-3", 40, 1},
                new Object[]{march(1), "OVERSTOCK", 32, 1}, new Object[]{march(1), "COVER-30", 31, 1},
                new Object[]{march(1), "SLOW", 5.2, 1}, new Object[]{march(1), "BALANCED", 120, 1},
                new Object[]{march(1), "IDLE", 0, 1});
        // 15 rows: the header, five one-day sales on March 2, and nine daily BALANCED sales from
        // March 2 to 10.
        Object[][] sales = new Object[15][];
        sales[0] = new Object[]{"商家编码", "购买数量", "订单创建时间"};
        Object[][] oneDay = {{"STOCKOUT", 10}, {"COVER-3", 10}, {"OVERSTOCK", 1}, {"COVER-30", 1}, {"SLOW", 0.2}};
        for (int i = 0; i < oneDay.length; i++) {
            sales[i + 1] = new Object[]{oneDay[i][0], oneDay[i][1], march(2)};
        }
        for (int day = 1; day <= 9; day++) {
            sales[day + 5] = new Object[]{"BALANCED", 10, march(day + 1)};
        }
        write(base.resolve("销售数据/订单.xlsx"), sales);
        // STOCKOUT keeps 29 at 10 a day, 2.9 days, below COVER-3's 3 days, which reads as
        // turnover. OVERSTOCK keeps 31 at 1 a day, one day beyond COVER-30's 30. IDLE, with no
        // stock and no sales, reads as balanced.
        Map<String, String> types = riskColumn(new RiskService(loader()), "riskType");
        // COVER-3: 3 days, turnover 10 / 20; COVER-30: 30 days, turnover 1 / 15.5; SLOW: 0.2 a day
        // for 5 in stock; BALANCED: 30 in stock at 10 a day, turnover 90 / 60 = 1.5.
        Map<String, String> expected = new HashMap<>();
        expected.put("STOCKOUT", "stockout");
        expected.put("COVER-3", "turnover");
        expected.put("OVERSTOCK", "overstock");
        expected.put("COVER-30", "turnover");
        expected.put("SLOW", "slow-moving");
        expected.put("BALANCED", "balanced");
        expected.put("IDLE", "balanced");
        assertEquals(expected, types);
    }

    @Test
    void feedbackAdvisesOnRiskySkusBehindOnesItHasNoAdviceFor() throws Exception {
        // Four warnings: A1 to A3 of the turnover type come before B1, a stockout, in the score list.
        receipts(new Object[]{march(1), "A1", 40, 1}, new Object[]{march(1), "A2", 40, 1},
                new Object[]{march(1), "A3", 40, 1}, new Object[]{march(1), "B1", 39, 1});
        write(base.resolve("销售数据/订单.xlsx"), new Object[][]{{"商家编码", "购买数量", "订单创建时间"},
                {"A1", 10, march(2)}, {"A2", 10, march(2)}, {"A3", 10, march(2)}, {"B1", 10, march(2)}});
        // A1 to A3 get no advice even though they rank first; only B1, the stockout, gets a
        // restock title.
        List<Map<String, Object>> feedback = new RiskService(loader()).getOptimizationFeedback();
        assertEquals(Arrays.asList("B1 补货建议"), feedback.stream().map(row -> row.get("title")).collect(Collectors.toList()));
    }

    @Test
    void overviewCountsAssemblyOfFinishedAndMappedCodesOnly() throws Exception {
        write(base.resolve("入库数据/产品资料.xlsx"), new Object[][]{
                {"产品代码", "产品名称", "分类"}, {"F1", "", "成品"}, {"S1", "", "半成品"}, {"S2", "", "半成品"}, {"X9", "", "辅料"}});
        receipts(new Object[]{march(1), "F1", 1, 1});
        write(base.resolve("半成品组装/组装单.xlsx"), new Object[][]{{"说明"}}, new Object[][]{
                {"产品编码", "数量", "日期"}, {"F1", 3, march(2)}, {"S1", 5, march(2)}, {"S2", 7, march(2)}, {"S3", 11, march(2)}});
        // Product info marks F1 as finished, S1 and S2 as semi-finished and X9 as an accessory.
        // The mapping rows link S1 to F1 and S2 to X9.
        write(base.resolve("半成品组装/匹配表.xlsx"), new Object[][]{
                {"成品", "内芯", "外壳", "配件"}, {"F1", "S1", "", ""}, {"X9", "", "S2", ""}});
        // F1 is finished, S1 goes into F1; S2 only into the accessory X9, S3 into nothing.
        assertEquals(8, new InventoryService(loader()).getOverviewData().get("assemblyQty"));
    }

    @Test
    void semiStatisticsReadTheMappingByPositionLikeTheCapacity() throws Exception {
        receipts(new Object[]{march(1), "SEMI-1", 30, 1}, new Object[]{march(1), "SEMI-2", 12, 1},
                new Object[]{march(1), "ACC-1", 25, 1});
        // Headers match no known words, so columns are taken by position. The parts cell is split
        // at the full-width comma into ACC-1 and ACC-2.
        write(base.resolve("半成品组装/匹配表.xlsx"), new Object[][]{
                {"product", "core", "shell", "parts"},
                {"A100", "SEMI-1", "SEMI-2", "ACC-1，ACC-2"}, {"B200", "SEMI-1", null, "ACC-1"}});
        Map<String, Object> statistics = new SemiProductService(loader()).getStatistics();
        // Codes SEMI-1, SEMI-2, ACC-1, ACC-2; A100 lacks ACC-2, so only B200's 25 can be built.
        assertEquals(Arrays.asList(4, 67, 25), Arrays.asList(statistics.get("totalSemiProducts"),
                statistics.get("totalQuantity"), statistics.get("estimatedFinished")));
    }
}
