/*
 * Drives the HTTP endpoints through MockMvc against the full Spring context. Before the context
 * starts, storage.data.path is pointed at a temp folder holding the standard workbooks. Each
 * request goes through ok(), which requires HTTP 200 and a body code of 200. Weight changes go
 * through static StorageSettings methods and so outlive a test, which is why resetWeights restores
 * the defaults and clears the risk cache after every test.
 */
package com.calrolor.storage;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.in;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calrolor.storage.config.StorageSettings;
import com.calrolor.storage.service.RiskService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;

/**
 * One test a job through the running application, over the workbooks of
 * {@link Workbooks#writeStandard}; every figure is worked out by hand from those rows.
 */
@SpringBootTest
@AutoConfigureMockMvc
class StorageApiTest {

    @Autowired
    private MockMvc mvc;

    /**
     * Injected only so that its cache can be cleared after weights change.
     */
    @Autowired
    private RiskService riskService;

    /**
     * Runs before the application context is built, so the workbooks are in place before anything
     * reads the data path.
     */
    @DynamicPropertySource
    static void dataPath(DynamicPropertyRegistry registry) throws IOException {
        Path base = Files.createTempDirectory("storage-api");
        Workbooks.writeStandard(base);
        registry.add("storage.data.path", base::toString);
    }

    @AfterEach
    void resetWeights() {
        // Fresh copies are passed, so the update gets its own map rather than the DEFAULT
        // constants themselves.
        StorageSettings.updateAnalysisWeights(new HashMap<String, Object>(StorageSettings.DEFAULT_ANALYSIS_WEIGHTS));
        StorageSettings.updateRiskWeights(new HashMap<String, Object>(StorageSettings.DEFAULT_RISK_WEIGHTS));
        // Without this, scores computed under a test's changed weights could be served from the
        // cache to later tests.
        riskService.invalidateCache();
    }

    /**
     * Returns the ResultActions so callers can chain their own jsonPath checks after the common
     * status and code checks.
     */
    private ResultActions ok(RequestBuilder request) throws Exception {
        return mvc.perform(request).andExpect(status().isOk()).andExpect(jsonPath("$.code").value(200));
    }

    private ResultActions postJson(String url, String body) throws Exception {
        return ok(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void productListHoldsTheReceivedCodesInOrder() throws Exception {
        // Ids number the codes 1 to 5 in the listed order, and the first two codes carry different
        // categories.
        ok(get("/api/product/list"))
                .andExpect(jsonPath("$.data[*].code").value(contains("A100", "ACC-1", "B200", "C300", "SEMI-1")))
                .andExpect(jsonPath("$.data[*].id").value(contains(1, 2, 3, 4, 5)))
                .andExpect(jsonPath("$.data[0].category").value("成品"))
                .andExpect(jsonPath("$.data[1].category").value("半成品"));
    }

    @Test
    void productTrendFollowsDailyFlowsUnderBothPaths() throws Exception {
        // The lower-case path variable and the padded query value must both resolve to A100, so
        // the code is trimmed and upper-cased. 33 dates are the three recorded days plus 30
        // forecast days. From the fourth day the actual inventory is null, and on a recorded day
        // the forecast series is null.
        for (String url : Arrays.asList("/api/product/trend/a100", "/api/inventory/product-trend?sku= a100")) {
            // A100: 100 received on 03-01, 40 sold on 03-03, then 30 forecast days.
            ok(get(url))
                    .andExpect(jsonPath("$.data.sku").value("A100"))
                    .andExpect(jsonPath("$.data.dates", hasSize(33)))
                    .andExpect(jsonPath("$.data.dates[0]").value("2024-03-01"))
                    .andExpect(jsonPath("$.data.dates[32]").value("2024-04-02"))
                    .andExpect(jsonPath("$.data.purchaseByDay[0:3]").value(contains(100, 0, 0)))
                    .andExpect(jsonPath("$.data.salesByDay[0:3]").value(contains(0, 0, 40)))
                    .andExpect(jsonPath("$.data.inventoryByDay[0:4]").value(contains(100, 100, 60, null)))
                    .andExpect(jsonPath("$.data.stableInventory[2]").value(100.0))
                    .andExpect(jsonPath("$.data.forecastInventory[2]").value(nullValue()))
                    .andExpect(jsonPath("$.data.forecastInventory", hasSize(33)))
                    .andExpect(jsonPath("$.data.purchaseQty").value(100))
                    .andExpect(jsonPath("$.data.salesQty").value(40))
                    .andExpect(jsonPath("$.data.currentInventory").value(60))
                    // 40 sold over the trapezoid mean of 100, 100, 60, which is 90.
                    .andExpect(jsonPath("$.data.turnoverRate").value(0.44))
                    .andExpect(jsonPath("$.data.turnoverBreakdown[*].windowDays").value(contains(3, 3, 3)));
        }
        // A blank sku yields an empty sku and empty series with zero totals rather than an error.
        ok(get("/api/inventory/product-trend?sku= "))
                .andExpect(jsonPath("$.data.sku").value(""))
                .andExpect(jsonPath("$.data.dates", empty()))
                .andExpect(jsonPath("$.data.purchaseQty").value(0));
    }

    /**
     * Total inventory 145 is 230 received minus 90 sold plus 5 assembled.
     */
    @Test
    void overviewCountsFinishedSkusAndMappedAssembly() throws Exception {
        // Finished receipts 100 + 120 + 10, sales 40 + 20 + 30, assembly 5 of SEMI-1 for A100.
        ok(get("/api/inventory/overview"))
                .andExpect(jsonPath("$.data.purchaseQty").value(230))
                .andExpect(jsonPath("$.data.salesQty").value(90))
                .andExpect(jsonPath("$.data.assemblyQty").value(5))
                .andExpect(jsonPath("$.data.totalInventory").value(145))
                .andExpect(jsonPath("$.data.totalValue").value(1.0))
                .andExpect(jsonPath("$.data.turnoverRate").value(1.24));
    }

    @Test
    void monthlyComparisonRunsStockAcrossMonths() throws Exception {
        // Inventory runs on across months: 25 at the end of February, then 25 + 260 - 90 = 195.
        // March receipts of 260 exceed the overview's 230, so this view is not limited to finished
        // codes.
        ok(get("/api/inventory/monthly-comparison"))
                .andExpect(jsonPath("$.data.months").value(contains("2024-02", "2024-03")))
                .andExpect(jsonPath("$.data.purchase").value(contains(25, 260)))
                .andExpect(jsonPath("$.data.sales").value(contains(0, 90)))
                .andExpect(jsonPath("$.data.inventory").value(contains(25, 195)));
    }

    @Test
    void skuSummaryRanksFinishedSkusByReceipts() throws Exception {
        // B200 (120 received) comes before A100 (100) and C300 (10). C300's 10 received against 30
        // sold leaves -20: negative stock is kept, and its turnover reads 0.0.
        ok(get("/api/inventory/sku-summary"))
                .andExpect(jsonPath("$.data[*].sku").value(contains("B200", "A100", "C300")))
                .andExpect(jsonPath("$.data[0].spuName").value("S1"))
                .andExpect(jsonPath("$.data[0].inventory").value(100))
                .andExpect(jsonPath("$.data[0].amountRatio").value(30.0))
                .andExpect(jsonPath("$.data[0].turnoverRate").value(0.18))
                .andExpect(jsonPath("$.data[1].turnoverRate").value(0.5))
                .andExpect(jsonPath("$.data[2].inventory").value(-20))
                .andExpect(jsonPath("$.data[2].turnoverRate").value(0.0));
    }

    @Test
    void spuSummaryPoolsSkusBySpu() throws Exception {
        // S1 pools A100 and B200: receipts 100 + 120 = 220 and sales 40 + 20 = 60.
        ok(get("/api/inventory/spu-summary"))
                .andExpect(jsonPath("$.data[*].spu").value(contains("S2", "S1")))
                .andExpect(jsonPath("$.data[1].skuCount").value(2))
                .andExpect(jsonPath("$.data[1].attribute").value("A"))
                .andExpect(jsonPath("$.data[1].purchaseQty").value(220))
                .andExpect(jsonPath("$.data[1].salesQty").value(60))
                .andExpect(jsonPath("$.data[1].purchaseAmount").value(4000.0))
                .andExpect(jsonPath("$.data[1].amountRatio").value(40.0))
                .andExpect(jsonPath("$.data[1].turnoverRate").value(0.32));
    }

    @Test
    void inventorySettingsChangeTheWeightsTheTrendUses() throws Exception {
        ok(get("/api/inventory/settings"))
                .andExpect(jsonPath("$.data.stable_window_days").value(60.0))
                .andExpect(jsonPath("$.defaults.stable_window_days").value(60.0));
        // An unknown key is dropped, and a non-numeric value leaves turnover_weight at its current
        // 0.2.
        postJson("/api/inventory/settings", "{\"stable_window_days\": 1, \"unknown_key\": 5, \"turnover_weight\": \"abc\"}")
                .andExpect(jsonPath("$.data.stable_window_days").value(1.0))
                .andExpect(jsonPath("$.data.turnover_weight").value(0.2))
                .andExpect(jsonPath("$.data.unknown_key").doesNotExist());
        // A one-day window makes the stable line the stock itself: 100, 100, 60, held at 60.
        ok(get("/api/product/trend/A100"))
                .andExpect(jsonPath("$.data.stableInventory[0:4]").value(contains(100.0, 100.0, 60.0, 60.0)));
        // The POST changed the current value only; the defaults still read 60.
        ok(get("/api/inventory/settings")).andExpect(jsonPath("$.defaults.stable_window_days").value(60.0));
    }

    /**
     * By health score, A100 at 35 is critical, C300, SEMI-1 and ACC-1 between 40 and 60 are
     * warnings, and B200 at 65 is info.
     */
    @Test
    void riskStatisticsListAndRulesScoreEverySku() throws Exception {
        // Health: A100 35 (stockout), B200 65 (turnover), C300 51 (stockout), SEMI-1 and ACC-1 48
        // (slow-moving).
        ok(get("/api/risk/statistics"))
                .andExpect(jsonPath("$.data.critical").value(1))
                .andExpect(jsonPath("$.data.warning").value(3))
                .andExpect(jsonPath("$.data.info").value(1))
                .andExpect(jsonPath("$.data.safe").value(0));
        // Page 2 of size 2 over the three warnings holds only the third, C300. Its risk score 49
        // is 100 minus its health 51.
        ok(get("/api/risk/list?riskLevel=warning&page=2&pageSize=2"))
                .andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.list[*].productCode").value(contains("C300")))
                .andExpect(jsonPath("$.data.list[0].riskScore").value(49.0))
                .andExpect(jsonPath("$.data.list[0].riskType").value("stockout"));
        // The full list runs from lowest health, A100 at 35, to highest, B200 at 65, at index 4.
        ok(get("/api/risk/list"))
                .andExpect(jsonPath("$.data.list[0].productCode").value("A100"))
                .andExpect(jsonPath("$.data.list[0].healthScore").value(35))
                .andExpect(jsonPath("$.data.list[0].coverageDays").value(1.5))
                .andExpect(jsonPath("$.data.list[4].productCode").value("B200"))
                .andExpect(jsonPath("$.data.list[4].healthScore").value(65));
        ok(get("/api/risk/rules"))
                .andExpect(jsonPath("$.data[*].triggerCount").value(contains(2, 0, 2, 1)));
    }

    /**
     * Samples step back three days from 03-03, eight in all. ACC-1 alone counts as a warning from
     * its receipt day 02-20, until March adds the other SKUs.
     */
    @Test
    void riskTrendReplaysTheRecordsUpToEachSampleDay() throws Exception {
        // Anchored on the last sale, 03-03; only ACC-1 (received 02-20) exists before March.
        ok(get("/api/risk/trend"))
                .andExpect(jsonPath("$.data.dates").value(contains(
                        "02-11", "02-14", "02-17", "02-20", "02-23", "02-26", "02-29", "03-03")))
                .andExpect(jsonPath("$.data.critical").value(contains(0, 0, 0, 0, 0, 0, 0, 1)))
                .andExpect(jsonPath("$.data.warning").value(contains(0, 0, 0, 1, 1, 1, 1, 3)))
                .andExpect(jsonPath("$.data.info").value(contains(0, 0, 0, 0, 0, 0, 0, 1)));
    }

    @Test
    void riskFeedbackAdvisesOnTheRiskySkus() throws Exception {
        // Three items come back, each titled from the two stockout SKUs or the two slow-moving
        // ones, out of four possible titles.
        ok(get("/api/risk/feedback"))
                .andExpect(jsonPath("$.data", hasSize(3)))
                .andExpect(jsonPath("$.data[*].title").value(everyItem(in(Arrays.asList(
                        "A100 补货建议", "C300 补货建议", "SEMI-1 滞销处理", "ACC-1 滞销处理")))));
    }

    @Test
    void riskSettingsRescoreAtOnce() throws Exception {
        // Checks the default state first, so the later counts show the effect of the change alone.
        ok(get("/api/risk/statistics")).andExpect(jsonPath("$.data.critical").value(1));
        postJson("/api/risk/settings", "{\"coverageWeight\": 0}")
                .andExpect(jsonPath("$.data.coverageWeight").value(0.0));
        // Without coverage: A100 27, B200 25, SEMI-1 and ACC-1 28, C300 46.
        ok(get("/api/risk/statistics"))
                .andExpect(jsonPath("$.data.critical").value(4))
                .andExpect(jsonPath("$.data.warning").value(1))
                .andExpect(jsonPath("$.data.info").value(0));
        // The current weight stays 0 while the defaults still report 40.
        ok(get("/api/risk/settings"))
                .andExpect(jsonPath("$.data.coverageWeight").value(0.0))
                .andExpect(jsonPath("$.defaults.coverageWeight").value(40.0));
    }

    @Test
    void semiStatisticsAndCapacityReadTheMappingSheet() throws Exception {
        // The mapping sheet's semi-finished codes are SEMI-1 with 30 and ACC-1 with 25. Their
        // total is 55, and 25 finished units can be built.
        ok(get("/api/semi-product/statistics"))
                .andExpect(jsonPath("$.data.totalSemiProducts").value(2))
                .andExpect(jsonPath("$.data.totalQuantity").value(55))
                .andExpect(jsonPath("$.data.estimatedFinished").value(25));
        // A100's capacity is the smaller available component count: min(30, 25) = 25.
        ok(get("/api/semi-product/assembly-capacity"))
                .andExpect(jsonPath("$.data[0].product_code").value("A100"))
                .andExpect(jsonPath("$.data[0].components[*].code").value(contains("SEMI-1", "ACC-1")))
                .andExpect(jsonPath("$.data[0].components[*].available").value(contains(30, 25)))
                .andExpect(jsonPath("$.data[0].capacity").value(25));
    }

    @Test
    void sampleEndpointsAnswer() throws Exception {
        // These calls only check that a data payload exists; id 7 and the keyword need no matching
        // rows.
        for (String url : Arrays.asList("/api/product/7", "/api/product/7/metrics", "/api/product/7/growth-trend?range=year",
                "/api/product/7/lifecycle", "/api/product/7/fsm-state", "/api/product/7/forecast",
                "/api/inventory/health-index", "/api/inventory/fsm-states", "/api/inventory/lifecycle-distribution",
                "/api/inventory/structure", "/api/inventory/monthly-turnover", "/api/semi-product/list?keyword=PCB",
                "/api/semi-product/7", "/api/semi-product/turnover-analysis", "/api/semi-product/bom/A100")) {
            ok(get(url)).andExpect(jsonPath("$.data").exists());
        }
        // The create, update and delete calls only check that the payload is echoed back or the
        // path id is returned.
        postJson("/api/semi-product", "{\"name\": \"n\"}").andExpect(jsonPath("$.data.name").value("n"));
        ok(put("/api/semi-product/7").contentType(MediaType.APPLICATION_JSON).content("{\"name\": \"n\"}"))
                .andExpect(jsonPath("$.data.id").value(7));
        ok(delete("/api/semi-product/7"));
        postJson("/api/risk/rules", "{\"name\": \"r\"}").andExpect(jsonPath("$.data.name").value("r"));
        ok(put("/api/risk/rules/3").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.data.id").value(3));
        ok(delete("/api/risk/rules/3"));
    }
}
