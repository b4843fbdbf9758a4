/*
 * Scores the inventory health of each SKU from purchase, sales and assembly records supplied by
 * StorageDataLoader, and serves the scores as level counts, a filtered and paged list, an
 * eight-point trend, rule trigger counts and feedback cards. The raw records are held in a
 * CleanData snapshot and the scored rows in a list, each kept for five minutes under its own
 * timestamp. calculateHealthScores builds one row map per SKU by combining four sub-scores, each
 * normalized and weighted with the weights from StorageSettings, into a 0–100 health score, then
 * derives a level, a type and advice text. updateRiskSettings changes the weights and then clears
 * both caches. The trend rescores date-limited slices of the records on every call and never
 * touches the score cache.
 */
package com.calrolor.storage.service;

import com.calrolor.storage.config.StorageSettings;
import com.calrolor.storage.model.AssemblyRecord;
import com.calrolor.storage.model.PurchaseRecord;
import com.calrolor.storage.model.SalesRecord;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring keeps a single instance of this service by default, so both caches are shared by every
 * request.
 */
@Service
public class RiskService {

    /**
     * 5 × 60 × 1000 = 300,000 ms. The score cache and the clean-data cache each check this age
     * against their own timestamp.
     */
    private static final long CACHE_TTL_MILLIS = 5 * 60 * 1000;

    /**
     * Called only when the clean-data snapshot is missing or older than the TTL.
     */
    private final StorageDataLoader dataLoader;

    /**
     * Volatile so a reader on another request thread sees the newest list reference. Refreshing
     * and invalidating are synchronized, so scores computed with old weights are never stored
     * after an invalidation.
     */
    private volatile List<Map<String, Object>> scoreCache;
    /**
     * Time of the last score refill. It is zero whenever scoreCache is null after invalidation.
     */
    private volatile long scoreCacheTs;

    /**
     * Cached apart from the scores so that getRiskTrend can reuse the loaded records without
     * refilling the score list.
     */
    private volatile CleanData cleanCache;
    private volatile long cleanCacheTs;

    public RiskService(StorageDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * Shares the instance lock with ensureScores, so a clear waits for any refill in progress and
     * the next read recomputes from fresh records.
     */
    public synchronized void invalidateCache() {
        this.scoreCache = null;
        this.scoreCacheTs = 0;
        this.cleanCache = null;
        this.cleanCacheTs = 0;
    }

    /**
     * Counts the cached rows by riskLevel. A level with no rows is reported as 0, so all four keys
     * are always present, in a fixed order.
     */
    public Map<String, Object> getRiskStatistics() {
        List<Map<String, Object>> scores = ensureScores();
        Map<String, Long> counter = scores.stream()
                .collect(Collectors.groupingBy(row -> (String) row.get("riskLevel"), Collectors.counting()));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("critical", counter.getOrDefault("critical", 0L));
        result.put("warning", counter.getOrDefault("warning", 0L));
        result.put("info", counter.getOrDefault("info", 0L));
        result.put("safe", counter.getOrDefault("safe", 0L));
        return result;
    }

    public Map<String, Object> getRiskList(int page, int pageSize, String riskLevel, String riskType) {
        // Copies the cached list because the sort below works in place. Without the copy, an
        // unfiltered request would reorder the shared cache.
        List<Map<String, Object>> scores = new ArrayList<>(ensureScores());
        // A null or blank filter means no filter. Otherwise the value must equal the row field
        // exactly, including case.
        if (riskLevel != null && !riskLevel.trim().isEmpty()) {
            scores = scores.stream().filter(row -> riskLevel.equals(row.get("riskLevel"))).collect(Collectors.toList());
        }
        if (riskType != null && !riskType.trim().isEmpty()) {
            scores = scores.stream().filter(row -> riskType.equals(row.get("riskType"))).collect(Collectors.toList());
        }

        // Sorts critical first, then warning, info and safe. Within a level, negating the score
        // puts the highest riskScore first.
        scores.sort(Comparator
                .comparing((Map<String, Object> row) -> levelPriority((String) row.get("riskLevel")))
                .thenComparing(row -> -((Number) row.getOrDefault("riskScore", 0)).doubleValue()));

        int total = scores.size();
        // Pages start at 1, and page 0 or below is treated as the first page. Example: page 3 with
        // pageSize 20 gives start 40; with 45 rows, end is 45 and the page holds 5 rows. A start
        // at or past the total yields an empty list.
        int start = Math.max(0, (page - 1) * pageSize);
        int end = Math.min(total, start + pageSize);
        // subList is a view on the sorted copy, not on the cache.
        List<Map<String, Object>> pageList = start >= total ? Collections.emptyList() : scores.subList(start, end);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", pageList);
        result.put("total", total);
        // The page and pageSize values are echoed as requested, not clamped.
        result.put("page", page);
        result.put("pageSize", pageSize);
        return result;
    }

    public Map<String, Object> getRiskTrend() {
        CleanData clean = loadCleanData();
        List<LocalDate> allDates = new ArrayList<>();
        allDates.addAll(clean.purchaseDates);
        allDates.addAll(clean.salesDates);
        allDates.addAll(clean.assemblyDates);

        // These current counts are used only by the no-dates branch below.
        Map<String, Object> stats = getRiskStatistics();
        // With no dated record at all, the labels run from seven days ago through today (eight
        // labels), and each series is a flat line at today's count. Neither branch returns a safe
        // series.
        if (allDates.isEmpty()) {
            List<String> labels = new ArrayList<>();
            for (int i = 7; i >= 0; i--) {
                labels.add(LocalDate.now().minusDays(i).format(DateTimeFormatter.ofPattern("MM-dd")));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("dates", labels);
            result.put("critical", fillSeries(((Number) stats.get("critical")).intValue(), labels.size()));
            result.put("warning", fillSeries(((Number) stats.get("warning")).intValue(), labels.size()));
            result.put("info", fillSeries(((Number) stats.get("info")).intValue(), labels.size()));
            return result;
        }

        // The list is non-empty here, so the fallback to today is never taken.
        LocalDate maxDate = allDates.stream().max(LocalDate::compareTo).orElse(LocalDate.now());
        // If D is the latest record date, the samples fall on D−21, D−18, …, D−3, D: eight points
        // three days apart, ending exactly on D.
        LocalDate minDate = maxDate.minusDays(21);
        List<LocalDate> sampleDates = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            sampleDates.add(minDate.plusDays(i * 3L));
        }

        List<Integer> critical = new ArrayList<>();
        List<Integer> warning = new ArrayList<>();
        List<Integer> info = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (LocalDate target : sampleDates) {
            // Each sample runs a full scoring pass on the records dated up to and including that
            // day, using the current weights. That is eight uncached passes per call.
            List<Map<String, Object>> scores = calculateHealthScores(
                    slicePurchaseUntil(clean.purchaseRecords, target),
                    sliceSalesUntil(clean.salesRecords, target),
                    sliceAssemblyUntil(clean.assemblyRecords, target));
            Map<String, Long> counter = scores.stream()
                    .collect(Collectors.groupingBy(row -> (String) row.get("riskLevel"), Collectors.counting()));
            critical.add(counter.getOrDefault("critical", 0L).intValue());
            warning.add(counter.getOrDefault("warning", 0L).intValue());
            info.add(counter.getOrDefault("info", 0L).intValue());
            // Labels have no year, so samples that cross a year boundary show only month and day.
            labels.add(target.format(DateTimeFormatter.ofPattern("MM-dd")));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dates", labels);
        result.put("critical", critical);
        result.put("warning", warning);
        result.put("info", info);
        return result;
    }

    /**
     * Counts only rows that are not safe, grouped by riskType, so balanced rows and safe rows
     * never add to a trigger count.
     */
    public List<Map<String, Object>> getWarningRules() {
        List<Map<String, Object>> scores = ensureScores();
        Map<String, Long> stats = scores.stream()
                .filter(row -> !"safe".equals(row.get("riskLevel")))
                .collect(Collectors.groupingBy(row -> (String) row.get("riskType"), Collectors.counting()));

        List<Map<String, Object>> rules = new ArrayList<>();
        // The rule name, condition and level are fixed display text and are never evaluated. The
        // count comes only from the row's riskType, so a stockout row at info level still counts
        // toward rule 1.
        rules.add(buildRule(1, "低库存预警", "库存覆盖天数 < 5天", "critical", stats.getOrDefault("stockout", 0L).intValue()));
        rules.add(buildRule(2, "超储风险预警", "库存覆盖天数 > 30天且周转<1", "warning", stats.getOrDefault("overstock", 0L).intValue()));
        rules.add(buildRule(3, "滞销预警", "日均销量<0.2仍占用库存", "warning", stats.getOrDefault("slow-moving", 0L).intValue()));
        rules.add(buildRule(4, "周转风险预警", "库存周转率 < 1.5", "info", stats.getOrDefault("turnover", 0L).intValue()));
        return rules;
    }

    /**
     * The id comes from the current time in milliseconds. The payload is copied afterwards, so an
     * "id" key in the payload replaces it. Nothing is stored.
     */
    public Map<String, Object> createWarningRule(Map<String, Object> payload) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", System.currentTimeMillis());
        if (payload != null) {
            result.putAll(payload);
        }
        return result;
    }

    /**
     * The payload is copied after ruleId, so a payload "id" key wins over the path id.
     */
    public Map<String, Object> updateWarningRule(int ruleId, Map<String, Object> payload) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", ruleId);
        if (payload != null) {
            result.putAll(payload);
        }
        return result;
    }

    public boolean deleteWarningRule(int ruleId) {
        return true;
    }

    public List<Map<String, Object>> getOptimizationFeedback() {
        // Reads the shared cached list and only filters it, so the cache order is left unchanged.
        List<Map<String, Object>> scores = ensureScores();
        // Takes the first three critical or warning rows of a type with advice, in cache order,
        // which is not sorted by score.
        List<Map<String, Object>> risky = scores.stream()
                .filter(row -> {
                    Object level = row.get("riskLevel");
                    return "critical".equals(level) || "warning".equals(level);
                })
                .filter(row -> Arrays.asList("stockout", "overstock", "slow-moving").contains(row.get("riskType")))
                .limit(3)
                .collect(Collectors.toList());

        List<Map<String, Object>> feedback = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        // One timestamp, taken when the request is handled, is used for every card in the
        // response.
        String nowStr = LocalDateTime.now().format(fmt);
        // Only stockout, overstock and slow-moving produce feedback; with no such risky row the
        // list stays empty and takes the "stable" fallback.
        for (Map<String, Object> row : risky) {
            String riskType = (String) row.get("riskType");
            // The risk type picks the card type: stockout becomes warning, overstock becomes info
            // and slow-moving becomes danger. buildFeedback then chooses the tags from that card
            // type.
            if ("stockout".equals(riskType)) {
                feedback.add(buildFeedback(nowStr, "warning", row.get("productCode") + " 补货建议",
                        "库存仅剩 " + row.get("inventory") + " 件，日均发货 " + row.get("avgDailySales") + " 件，建议立即安排补货。"));
            } else if ("overstock".equals(riskType)) {
                feedback.add(buildFeedback(nowStr, "info", row.get("productCode") + " 超储优化",
                        "覆盖天数 " + row.get("coverageDays") + " 天，库存占用 " + row.get("inventory") + " 件，建议发起促销或跨仓调拨。"));
            } else if ("slow-moving".equals(riskType)) {
                feedback.add(buildFeedback(nowStr, "danger", row.get("productCode") + " 滞销处理",
                        "连续30天日均销量低于 " + row.get("avgDailySales") + " 件，库存 " + row.get("inventory") + " 件，建议暂停采购并规划清仓。"));
            }
        }

        if (feedback.isEmpty()) {
            feedback.add(buildFeedback(nowStr, "success", "库存结构稳定",
                    "没有检测到高风险SKU，可继续保持当前补货节奏。"));
        }
        return feedback;
    }

    public Map<String, Object> getRiskSettings() {
        Map<String, Object> result = new LinkedHashMap<>();
        // The current weights and the defaults are returned side by side so a client can show both
        // or reset to the defaults.
        result.put("data", StorageSettings.getRiskWeights());
        result.put("defaults", StorageSettings.DEFAULT_RISK_WEIGHTS);
        return result;
    }

    public Map<String, Object> updateRiskSettings(Map<String, Object> payload) {
        // The weights are updated before the caches are cleared. In the reverse order, a request
        // arriving in between could refill the score cache with the old weights.
        StorageSettings.updateRiskWeights(payload);
        // invalidate cache on settings change
        invalidateCache();
        Map<String, Object> result = new LinkedHashMap<>();
        // Returns the weights as read back after the update, not the raw payload.
        result.put("data", StorageSettings.getRiskWeights());
        return result;
    }

    /**
     * Synchronized so that only one thread recomputes after expiry while others wait and then get
     * the new list. The returned list is the shared cache instance.
     */
    private synchronized List<Map<String, Object>> ensureScores() {
        long now = System.currentTimeMillis();
        if (scoreCache != null && (now - scoreCacheTs) < CACHE_TTL_MILLIS) {
            return scoreCache;
        }
        // The clean snapshot has its own timestamp, so a refreshed score list may be built from
        // records loaded up to five minutes earlier.
        CleanData clean = loadCleanData();
        List<Map<String, Object>> scores = calculateHealthScores(
                clean.purchaseRecords, clean.salesRecords, clean.assemblyRecords);
        scoreCache = scores;
        // The stored time is taken before scoring, so the score's age is counted from the start of
        // the refill.
        scoreCacheTs = now;
        return scores;
    }

    /**
     * Reached from ensureScores and from getRiskTrend. On expiry it fetches all three record lists
     * together and rebuilds the date lists in one snapshot.
     */
    private CleanData loadCleanData() {
        long now = System.currentTimeMillis();
        if (cleanCache != null && (now - cleanCacheTs) < CACHE_TTL_MILLIS) {
            return cleanCache;
        }
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();
        List<AssemblyRecord> assemblyRecords = dataLoader.getAssemblyRecords();
        CleanData clean = new CleanData(purchaseRecords, salesRecords, assemblyRecords);
        cleanCache = clean;
        cleanCacheTs = now;
        return clean;
    }

    /**
     * Produces one row per SKU that appears in any of the three lists. Rows follow HashSet
     * iteration order, which is unsorted, so callers that need an order must sort.
     */
    private List<Map<String, Object>> calculateHealthScores(
            List<PurchaseRecord> purchaseRecords,
            List<SalesRecord> salesRecords,
            List<AssemblyRecord> assemblyRecords) {

        // Quantity and amount are summed per SKU with the same helper; only the getter differs.
        Map<String, Double> purchaseQty = groupSumPurchase(purchaseRecords, PurchaseRecord::getQuantity);
        Map<String, Double> purchaseAmount = groupSumPurchase(purchaseRecords, PurchaseRecord::getAmount);
        Map<String, Double> salesQty = groupSumSales(salesRecords);
        Map<String, Double> assemblyQty = groupSumAssembly(assemblyRecords);

        // daily sales aggregated by SKU and date
        Map<String, Map<LocalDate, Double>> salesDaily = new HashMap<>();
        for (SalesRecord record : salesRecords) {
            // Undated sales still count toward salesQty and inventory but are left out of the
            // daily averages.
            if (record.getDate() == null) {
                continue;
            }
            salesDaily.computeIfAbsent(record.getProductCode(), k -> new HashMap<>())
                    .merge(record.getDate(), record.getQuantity(), Double::sum);
        }

        // Divides by the number of distinct days with sales, not by calendar days. Example: 10
        // units on one day and 20 on a day four days later give 30 / 2 = 15 per day, not 6.
        Map<String, Double> avgDailySales = new HashMap<>();
        for (Map.Entry<String, Map<LocalDate, Double>> entry : salesDaily.entrySet()) {
            double sum = entry.getValue().values().stream().mapToDouble(Double::doubleValue).sum();
            int days = entry.getValue().size();
            avgDailySales.put(entry.getKey(), days > 0 ? sum / days : 0D);
        }

        // recent (last 30 days) average daily sales by SKU
        Map<String, Double> recentAvg = new HashMap<>();
        // The recent window is anchored to the latest sale across all SKUs in the given records,
        // not to today. Trend slices therefore get their own anchor.
        LocalDate latestSaleDate = salesRecords.stream()
                .map(SalesRecord::getDate)
                .filter(d -> d != null)
                .max(LocalDate::compareTo)
                .orElse(null);
        if (latestSaleDate != null) {
            // isBefore keeps the cutoff day itself, so the window covers 31 calendar days, from
            // latest−30 through latest, again averaged over days that had sales.
            LocalDate cutoff = latestSaleDate.minusDays(30);
            Map<String, Map<LocalDate, Double>> recentDaily = new HashMap<>();
            for (SalesRecord record : salesRecords) {
                if (record.getDate() == null || record.getDate().isBefore(cutoff)) {
                    continue;
                }
                recentDaily.computeIfAbsent(record.getProductCode(), k -> new HashMap<>())
                        .merge(record.getDate(), record.getQuantity(), Double::sum);
            }
            for (Map.Entry<String, Map<LocalDate, Double>> entry : recentDaily.entrySet()) {
                double sum = entry.getValue().values().stream().mapToDouble(Double::doubleValue).sum();
                int days = entry.getValue().size();
                recentAvg.put(entry.getKey(), days > 0 ? sum / days : 0D);
            }
        }

        // These per-source latest dates feed only detectedTime.
        Map<String, LocalDate> lastSaleDate = lastDateBySku(salesRecords.stream()
                .filter(r -> r.getDate() != null)
                .collect(Collectors.toList()), SalesRecord::getProductCode, SalesRecord::getDate);

        Map<String, LocalDate> lastPurchaseDate = lastDateBySku(purchaseRecords.stream()
                .filter(r -> r.getDate() != null)
                .collect(Collectors.toList()), PurchaseRecord::getProductCode, PurchaseRecord::getDate);

        Map<String, LocalDate> lastAssemblyDate = lastDateBySku(assemblyRecords.stream()
                .filter(r -> r.getDate() != null)
                .collect(Collectors.toList()), AssemblyRecord::getProductCode, AssemblyRecord::getDate);

        // The total purchase spend over all SKUs is the denominator for capitalRatio.
        double totalPurchaseAmount = purchaseAmount.values().stream().mapToDouble(Double::doubleValue).sum();

        // Union of SKUs from all sources. A SKU with only sales gets zero inbound and therefore
        // zero inventory.
        Set<String> allSkus = new HashSet<>();
        allSkus.addAll(purchaseQty.keySet());
        allSkus.addAll(salesQty.keySet());
        allSkus.addAll(assemblyQty.keySet());

        // Weights are read once per scoring pass, so every row in a pass uses the same set.
        Map<String, Double> riskWeights = StorageSettings.getRiskWeights();

        List<Map<String, Object>> results = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String nowStr = LocalDateTime.now().format(fmt);

        for (String sku : allSkus) {
            double inbound = purchaseQty.getOrDefault(sku, 0D) + assemblyQty.getOrDefault(sku, 0D);
            double sold = salesQty.getOrDefault(sku, 0D);
            // Stock is never negative. Example: inbound 100 and sold 130 give inventory 0.
            double inventory = Math.max(inbound - sold, 0D);

            double avgDaily = avgDailySales.getOrDefault(sku, 0D);
            double recentDaily = recentAvg.getOrDefault(sku, 0D);
            double coverageDays;
            // With no average sales, any stock gives infinite coverage and no stock gives 0.
            // Example: inventory 60 at 4 per day gives 15 days.
            if (avgDaily <= 0D) {
                coverageDays = inventory > 0 ? Double.POSITIVE_INFINITY : 0D;
            } else {
                coverageDays = inventory / avgDaily;
            }

            // turnover: sold / average inventory (floored at 1)
            double salesSurrogate = Math.max(inbound - inventory, 0D);
            // Example: inbound 100 and sold 40 give inventory 60, surrogate 40 and average
            // inventory 50, so turnover is 40 / 50 = 0.8. The floor of 1 keeps tiny stocks from
            // inflating the rate.
            double avgInventory = Math.max((inventory + salesSurrogate) / 2D, 1D);
            double turnoverRate = avgInventory > 0 ? (sold / avgInventory) : 0D;

            double amount = purchaseAmount.getOrDefault(sku, 0D);
            // This is the SKU's share of total purchase spend, from 0 to 1. It is 0 when there are
            // no purchase amounts.
            double capitalRatio = totalPurchaseAmount > 0 ? amount / totalPurchaseAmount : 0D;

            LocalDate last = maxDate(lastSaleDate.get(sku), lastPurchaseDate.get(sku), lastAssemblyDate.get(sku));
            // Falls back to the current time only for a SKU with no dated record in any source.
            String detected = last != null ? last.atStartOfDay().format(fmt) : nowStr;

            // sub-scores (max: coverage 40, turnover 30, trend 18, capital 10)
            double coverageScore = coverageScore(coverageDays, inventory);
            double turnoverScore = turnoverScore(turnoverRate);
            double trendScore = trendScore(avgDaily, recentDaily);
            // Example: a SKU with 10% of spend scores 10 − 6 = 4. Any share above about 13.3% hits
            // the floor of 2.
            double capitalScore = Math.max(2D, 10D - capitalRatio * 60D);

            // normalize sub-scores and apply configured weights
            double covNorm = coverageScore / 40D;
            double turNorm = turnoverScore / 30D;
            double trdNorm = trendScore / 18D;
            double capNorm = capitalScore / 10D;
            double healthScore = covNorm * riskWeights.getOrDefault("coverageWeight", 40D) +
                    turNorm * riskWeights.getOrDefault("turnoverWeight", 30D) +
                    trdNorm * riskWeights.getOrDefault("trendWeight", 20D) +
                    capNorm * riskWeights.getOrDefault("capitalWeight", 10D);
            // Capped at 100 with no lower clamp, then rounded to a whole number so the level
            // thresholds compare integers.
            healthScore = Math.min(100D, healthScore);
            healthScore = Math.round(healthScore);
            double riskScore = 100D - healthScore;

            String riskLevel = riskLevel(healthScore);
            // The type is chosen apart from the level, so a safe row can still carry a type other
            // than balanced.
            String riskType = riskType(coverageDays, avgDaily, inventory, turnoverRate);
            String[] recommendation = buildRecommendation(riskType, inventory, avgDaily, coverageDays);

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", "R-" + sku);
            row.put("productName", "SKU " + sku);
            row.put("productCode", sku);
            row.put("riskLevel", riskLevel);
            row.put("riskType", riskType);
            row.put("riskScore", round(riskScore, 2));
            row.put("healthScore", (int) healthScore);
            row.put("inventory", round(inventory, 2));
            row.put("avgDailySales", round(avgDaily, 2));
            // Infinite coverage is reported as 9999 so the value can be written out as a finite
            // number.
            row.put("coverageDays", round(Double.isInfinite(coverageDays) ? 9999D : coverageDays, 2));
            row.put("turnoverRate", round(turnoverRate, 2));
            // Reported as a percentage, for example a ratio of 0.125 becomes 12.5.
            row.put("capitalRatio", round(capitalRatio * 100D, 2));
            Map<String, Object> breakdown = new LinkedHashMap<>();
            // The breakdown recomputes the weighted terms before the cap and the whole-number
            // rounding, so its parts may not add up exactly to healthScore.
            breakdown.put("coverage", round(covNorm * riskWeights.getOrDefault("coverageWeight", 40D), 2));
            breakdown.put("turnover", round(turNorm * riskWeights.getOrDefault("turnoverWeight", 30D), 2));
            breakdown.put("trend", round(trdNorm * riskWeights.getOrDefault("trendWeight", 20D), 2));
            breakdown.put("capital", round(capNorm * riskWeights.getOrDefault("capitalWeight", 10D), 2));
            row.put("scoreBreakdown", breakdown);
            row.put("description", recommendation[0]);
            row.put("suggestion", recommendation[1]);
            row.put("detectedTime", detected);
            results.add(row);
        }

        return results;
    }

    /**
     * The getter selects which PurchaseRecord field is summed per product code.
     */
    private Map<String, Double> groupSumPurchase(List<PurchaseRecord> records, ToDoubleFunction<PurchaseRecord> getter) {
        Map<String, Double> map = new HashMap<>();
        for (PurchaseRecord record : records) {
            map.merge(record.getProductCode(), getter.applyAsDouble(record), Double::sum);
        }
        return map;
    }

    private Map<String, Double> groupSumSales(List<SalesRecord> records) {
        Map<String, Double> map = new HashMap<>();
        for (SalesRecord record : records) {
            map.merge(record.getProductCode(), record.getQuantity(), Double::sum);
        }
        return map;
    }

    private Map<String, Double> groupSumAssembly(List<AssemblyRecord> records) {
        Map<String, Double> map = new HashMap<>();
        for (AssemblyRecord record : records) {
            map.merge(record.getProductCode(), record.getQuantity(), Double::sum);
        }
        return map;
    }

    /**
     * Skips records with a null SKU or date and keeps the later date for each SKU.
     */
    private <T> Map<String, LocalDate> lastDateBySku(List<T> records, Function<T, String> skuFn, Function<T, LocalDate> dateFn) {
        Map<String, LocalDate> map = new HashMap<>();
        for (T record : records) {
            String sku = skuFn.apply(record);
            LocalDate date = dateFn.apply(record);
            if (sku == null || date == null) {
                continue;
            }
            map.merge(sku, date, (a, b) -> a.isAfter(b) ? a : b);
        }
        return map;
    }

    /**
     * Worked values: 3.5 days gives 40 × 0.5 = 20; 7 to 21 days gives the full 40; 31.5 days has
     * an overflow of 10.5 and a penalty of 10, giving 30; at 42 days or more the penalty caps at
     * 20, giving 20. Below 7 days the floor of 5 applies under 0.875 days.
     */
    private double coverageScore(double coverageDays, double inventory) {
        if (Double.isInfinite(coverageDays)) {
            return inventory > 0 ? 20D : 35D;
        }
        if (coverageDays <= 0D) {
            return 5D;
        }
        double idealLower = 7D;
        double idealUpper = 21D;
        if (coverageDays < idealLower) {
            return Math.max(5D, 40D * (coverageDays / idealLower));
        }
        if (coverageDays <= idealUpper) {
            return 40D;
        }
        double overflow = coverageDays - idealUpper;
        double penalty = Math.min((overflow / idealUpper) * 20D, 20D);
        return Math.max(5D, 40D - penalty);
    }

    /**
     * Piecewise and continuous at 4. Worked values: rate 6 gives 22 + 4 = 26; rate 2 gives 11;
     * rate 0.5 gives 2.75, floored to 5; 8 or more gives 30.
     */
    private double turnoverScore(double turnoverRate) {
        if (turnoverRate >= 8D) {
            return 30D;
        }
        if (turnoverRate >= 4D) {
            return 22D + ((turnoverRate - 4D) / 4D) * 8D;
        }
        if (turnoverRate <= 0D) {
            return 5D;
        }
        return Math.max(5D, (turnoverRate / 4D) * 22D);
    }

    /**
     * Compares the recent 30-day average with the all-history average. Recent-only sales score
     * highest (18) and sales that stopped score 6. Example: an average of 10 and a recent rate of
     * 8 give a ratio of 0.8, which scores 13.
     */
    private double trendScore(double avgDaily, double recentDaily) {
        if (avgDaily <= 0D && recentDaily <= 0D) {
            return 12D;
        }
        if (avgDaily <= 0D && recentDaily > 0D) {
            return 18D;
        }
        if (recentDaily <= 0D) {
            return 6D;
        }
        double ratio = avgDaily > 0D ? recentDaily / avgDaily : 1D;
        if (ratio >= 1.3D) {
            return 18D;
        }
        if (ratio >= 1.0D) {
            return 16D;
        }
        if (ratio >= 0.7D) {
            return 13D;
        }
        if (ratio >= 0.4D) {
            return 10D;
        }
        return 7D;
    }

    /**
     * Thresholds apply to the rounded health score, so 79.6 rounds to 80 and is safe.
     */
    private String riskLevel(double healthScore) {
        if (healthScore >= 80D) return "safe";
        if (healthScore >= 60D) return "info";
        if (healthScore >= 40D) return "warning";
        return "critical";
    }

    /**
     * The first matching rule wins. Example: 0.1 sold per day with 50 in stock gives 500 days of
     * coverage, so the row is overstock, not slow-moving. Slow-moving is reached only with no
     * sales at all or with coverage of 30 days or less.
     */
    private String riskType(double coverageDays, double avgDaily, double inventory, double turnoverRate) {
        if (avgDaily > 0D && coverageDays < 3D) return "stockout";
        if (avgDaily > 0D && coverageDays > 30D) return "overstock";
        if (avgDaily <= 0.2D && inventory > 0D) return "slow-moving";
        if (inventory > 0D && turnoverRate < 1.5D) return "turnover";
        return "balanced";
    }

    /**
     * Returns a pair of description and suggestion; the caller reads indexes 0 and 1.
     */
    private String[] buildRecommendation(String riskType, double inventory, double avgDaily, double coverageDays) {
        if ("stockout".equals(riskType)) {
            return new String[]{"库存覆盖 " + round(coverageDays, 1) + " 天，难以满足近期需求。", "建议立即补货并锁定未来一周的采购计划。"};
        }
        if ("overstock".equals(riskType)) {
            return new String[]{"库存覆盖 " + round(coverageDays, 1) + " 天，超出安全上限。", "建议开展促销或跨仓调拨以释放库存占用。"};
        }
        if ("slow-moving".equals(riskType)) {
            return new String[]{"日均销量" + round(avgDaily, 1) + "件但仍有 " + round(inventory, 0) + " 件库存。", "建议暂停采购、下架低效渠道或规划清仓。"};
        }
        if ("turnover".equals(riskType)) {
            return new String[]{"库存周转缓慢，库存 " + round(inventory, 0) + " 件。", "可优化补货批次或通过B2B渠道加速流转。"};
        }
        return new String[]{"库存处于安全区间。", "保持当前补货频率，持续监控销售波动。"};
    }

    /**
     * Unknown or null levels get 4 and sort after safe.
     */
    private int levelPriority(String level) {
        Map<String, Integer> order = new HashMap<>();
        order.put("critical", 0);
        order.put("warning", 1);
        order.put("info", 2);
        order.put("safe", 3);
        return order.getOrDefault(level, 4);
    }

    /**
     * A null cutoff returns the same list. Records dated on the cutoff day are included, and
     * undated records are kept in every slice.
     */
    private List<PurchaseRecord> slicePurchaseUntil(List<PurchaseRecord> records, LocalDate cutoff) {
        if (cutoff == null) {
            return records;
        }
        return records.stream()
                .filter(r -> r.getDate() == null || !r.getDate().isAfter(cutoff))
                .collect(Collectors.toList());
    }

    /**
     * Same cutoff rule as slicePurchaseUntil.
     */
    private List<SalesRecord> sliceSalesUntil(List<SalesRecord> records, LocalDate cutoff) {
        if (cutoff == null) {
            return records;
        }
        return records.stream()
                .filter(r -> r.getDate() == null || !r.getDate().isAfter(cutoff))
                .collect(Collectors.toList());
    }

    /**
     * Same cutoff rule as slicePurchaseUntil.
     */
    private List<AssemblyRecord> sliceAssemblyUntil(List<AssemblyRecord> records, LocalDate cutoff) {
        if (cutoff == null) {
            return records;
        }
        return records.stream()
                .filter(r -> r.getDate() == null || !r.getDate().isAfter(cutoff))
                .collect(Collectors.toList());
    }

    /**
     * Accepts any mix of nulls and returns null only when all three are null.
     */
    private LocalDate maxDate(LocalDate a, LocalDate b, LocalDate c) {
        LocalDate max = a;
        if (b != null && (max == null || b.isAfter(max))) {
            max = b;
        }
        if (c != null && (max == null || c.isAfter(max))) {
            max = c;
        }
        return max;
    }

    /**
     * Every built rule is reported as enabled.
     */
    private Map<String, Object> buildRule(int id, String name, String condition, String level, int triggerCount) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        row.put("condition", condition);
        row.put("level", level);
        row.put("enabled", true);
        row.put("triggerCount", triggerCount);
        return row;
    }

    /**
     * Tags follow the card type. Success, and any other type, get the same fallback pair.
     */
    private Map<String, Object> buildFeedback(String time, String type, String title, String content) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("time", time);
        row.put("type", type);
        row.put("title", title);
        row.put("content", content);
        if ("warning".equals(type)) {
            row.put("tags", Arrays.asList("缺货", "补货"));
        } else if ("info".equals(type)) {
            row.put("tags", Arrays.asList("超储", "促销"));
        } else if ("danger".equals(type)) {
            row.put("tags", Arrays.asList("滞销", "清仓"));
        } else {
            row.put("tags", Arrays.asList("稳定", "监控"));
        }
        return row;
    }

    /**
     * Repeats one value size times to draw a flat series.
     */
    private List<Integer> fillSeries(int value, int size) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            list.add(value);
        }
        return list;
    }

    /**
     * Uses Math.round, so halves go up. Example: round(12.3456, 2) scales to 1234.56, rounds to
     * 1235 and returns 12.35.
     */
    private double round(double value, int digits) {
        double scale = Math.pow(10D, digits);
        return Math.round(value * scale) / scale;
    }

    /**
     * Keeps the loader's list references as given, plus the non-null dates of each list. The dates
     * are used only to find the trend's range.
     */
    private static class CleanData {
        private final List<PurchaseRecord> purchaseRecords;
        private final List<SalesRecord> salesRecords;
        private final List<AssemblyRecord> assemblyRecords;
        private final List<LocalDate> purchaseDates;
        private final List<LocalDate> salesDates;
        private final List<LocalDate> assemblyDates;

        private CleanData(List<PurchaseRecord> purchaseRecords,
                          List<SalesRecord> salesRecords,
                          List<AssemblyRecord> assemblyRecords) {
            this.purchaseRecords = purchaseRecords;
            this.salesRecords = salesRecords;
            this.assemblyRecords = assemblyRecords;
            this.purchaseDates = purchaseRecords.stream()
                    .map(PurchaseRecord::getDate)
                    .filter(d -> d != null)
                    .collect(Collectors.toList());
            this.salesDates = salesRecords.stream()
                    .map(SalesRecord::getDate)
                    .filter(d -> d != null)
                    .collect(Collectors.toList());
            this.assemblyDates = assemblyRecords.stream()
                    .map(AssemblyRecord::getDate)
                    .filter(d -> d != null)
                    .collect(Collectors.toList());
        }
    }
}
