/*
 * Turns purchase and sales records for one SKU into daily chart series, turnover figures,
 * lifecycle stage segments and a 30-day inventory forecast, and also serves a product list and
 * several endpoints that return constant maps. getProductTrend drives the analysis: it adds up
 * both record lists from StorageDataLoader into per-day totals, rebuilds inventory as a running
 * balance, and derives rolling statistics with the private window helpers. It then passes these to
 * buildLifecycleSegments, buildTurnoverBreakdown and forecastInventory. Thresholds and weights
 * come from StorageSettings.getAnalysisWeights, each with an inline default. No state is shared
 * between calls apart from the injected loader and the constant colour table.
 */
package com.calrolor.storage.service;

import com.calrolor.storage.config.StorageSettings;
import com.calrolor.storage.model.PurchaseRecord;
import com.calrolor.storage.model.SalesRecord;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Product analytics service that builds lifecycle and turnover visualisations.
 */
@Service
public class ProductService {
    /**
     * Source of the purchase and sales record lists; both are requested again on every call, so
     * results follow whatever the loader currently holds.
     */
    private final StorageDataLoader dataLoader;

    /**
     * Background colour per lifecycle stage label. Its keys are exactly the four labels stageName
     * can return, so the lookup in buildSegment always finds a colour.
     */
    private static final Map<String, String> STAGE_COLORS;

    static {
        Map<String, String> colors = new HashMap<>();
        colors.put("引入期", "rgba(64,158,255,0.12)");
        colors.put("成长期", "rgba(103,194,58,0.18)");
        colors.put("成熟期", "rgba(250,200,88,0.2)");
        colors.put("衰退期", "rgba(245,108,108,0.18)");
        STAGE_COLORS = Collections.unmodifiableMap(colors);
    }

    public ProductService(StorageDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * Result lists are aligned by index. dates holds every calendar day from the first to the last
     * recorded day plus 30 forecast days, and every per-day list has that same length. A null,
     * blank or unmatched SKU, or one whose matching records all lack a date, yields
     * buildEmptyTrend instead.
     */
    public Map<String, Object> getProductTrend(String rawSku) {
        // Null becomes empty, and the input is trimmed and upper-cased with Locale.ROOT so the
        // result does not depend on the server locale. Record codes are then compared
        // case-insensitively after trimming.
        String sku = rawSku == null ? "" : rawSku.trim().toUpperCase(Locale.ROOT);
        if (sku.isEmpty()) {
            return buildEmptyTrend(sku);
        }
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();
        // TreeMap keeps days sorted, and merge sums several records that fall on the same day.
        Map<LocalDate, Double> purchaseDaily = new TreeMap<>();
        Map<LocalDate, Double> salesDaily = new TreeMap<>();
        int totalPurchase = 0;
        int totalSales = 0;
        for (PurchaseRecord record : purchaseRecords) {
            if (record.getProductCode() == null || !sku.equalsIgnoreCase(record.getProductCode().trim())) {
                continue;
            }
            if (record.getDate() != null) {
                purchaseDaily.merge(record.getDate(), record.getQuantity(), Double::sum);
            }
            // Records with a null date still count toward these totals even though they are absent
            // from the daily series. Each quantity is rounded to an int before it is added.
            totalPurchase += (int) Math.round(record.getQuantity());
        }
        for (SalesRecord record : salesRecords) {
            if (record.getProductCode() == null || !sku.equalsIgnoreCase(record.getProductCode().trim())) {
                continue;
            }
            if (record.getDate() != null) {
                salesDaily.merge(record.getDate(), record.getQuantity(), Double::sum);
            }
            totalSales += (int) Math.round(record.getQuantity());
        }
        // Reached when only undated records matched, so there is no day range to draw.
        if (purchaseDaily.isEmpty() && salesDaily.isEmpty()) {
            return buildEmptyTrend(sku);
        }
        LocalDate startDate = minDate(purchaseDaily, salesDaily);
        LocalDate endDate = maxDate(purchaseDaily, salesDaily);
        if (startDate == null || endDate == null) {
            return buildEmptyTrend(sku);
        }
        List<LocalDate> dates = new ArrayList<>();
        // Fills every day in the range, including days with no records, which then read as zero
        // purchase and zero sales below.
        for (LocalDate cursor = startDate; !cursor.isAfter(endDate); cursor = cursor.plusDays(1)) {
            dates.add(cursor);
        }
        int n = dates.size();
        double[] purchaseArr = new double[n];
        double[] salesArr = new double[n];
        double[] inventoryArr = new double[n];
        // Inventory is rebuilt as cumulative purchases minus sales, starting from zero on the
        // first day, so it can go negative. For example, purchases 10 then 0 with sales 4 then 8
        // give 6 then -2.
        double running = 0d;
        for (int i = 0; i < n; i++) {
            LocalDate date = dates.get(i);
            double p = purchaseDaily.getOrDefault(date, 0d);
            double s = salesDaily.getOrDefault(date, 0d);
            purchaseArr[i] = p;
            salesArr[i] = s;
            running = running + p - s;
            inventoryArr[i] = running;
        }
        double currentInventory = n > 0 ? inventoryArr[n - 1] : 0d;
        // Negative balances are clamped to zero before the trapezoid average so they cannot pull
        // it down. Turnover is total sales over that average: 120 sold against an average of 40
        // gives 3.0. An average at or below 1e-6 gives 0 instead of dividing by almost nothing.
        double avgInventory = timeWeightedAverage(Arrays.stream(inventoryArr).map(v -> Math.max(v, 0d)).toArray());
        double turnoverRate = avgInventory > 1e-6 ? totalSales / avgInventory : 0d;
        turnoverRate = round(turnoverRate, 2);

        Map<String, Double> weights = StorageSettings.getAnalysisWeights();
        // Window lengths are truncated to int and forced to at least 1, so a zero or negative
        // setting still gives a one-day window.
        int stableWindow = Math.max(1, weights.getOrDefault("stable_window_days", 60d).intValue());
        int lifecycleWindow = Math.max(1, weights.getOrDefault("lifecycle_window_days", 14d).intValue());

        // The stable level is the trailing median of inventory. The lifecycle window drives the
        // moving sales average, its day-to-day change, the inventory standard deviation and the
        // rolling turnover.
        double[] stable = rollingMedian(inventoryArr, stableWindow);
        double[] salesMa = rollingMean(salesArr, lifecycleWindow);
        double[] salesGrowth = new double[n];
        for (int i = 1; i < n; i++) {
            salesGrowth[i] = salesMa[i] - salesMa[i - 1];
        }
        double[] invStd = rollingStd(inventoryArr, lifecycleWindow);
        double[] turnoverSeries = rollingTurnover(salesArr, inventoryArr, lifecycleWindow);
        // Threshold for the slow flag: the 30th percentile of daily sales over the whole history.
        double salesPercentile = percentile(salesArr, 30d);

        double[] lowFlag = new double[n];
        double[] overFlag = new double[n];
        double[] slowFlag = new double[n];
        double[] spikeFlag = new double[n];
        double[] normalFlag = new double[n];
        double[] rollingSalesSum = rollingSum(salesArr, lifecycleWindow);
        // One flag set per day; normal is set only when none of the other four fire. With a stable
        // level of 100, inventory 65 sets low and 135 sets overstock. The slow flag fires when the
        // trailing sales total is below the percentile while inventory is above the stable level.
        // Spike fires when sales exceed 1.8 times their moving average.
        for (int i = 0; i < n; i++) {
            double stableVal = stable[i];
            double invVal = inventoryArr[i];
            double salesVal = salesArr[i];
            double salesMaVal = salesMa[i];
            lowFlag[i] = stableVal > 0 && invVal < stableVal * 0.7 ? 1d : 0d;
            overFlag[i] = stableVal > 0 && invVal > stableVal * 1.3 ? 1d : 0d;
            slowFlag[i] = rollingSalesSum[i] < salesPercentile && invVal > stableVal ? 1d : 0d;
            spikeFlag[i] = salesMaVal > 0 && salesVal > salesMaVal * 1.8 ? 1d : 0d;
            normalFlag[i] = (lowFlag[i] + overFlag[i] + slowFlag[i] + spikeFlag[i]) == 0 ? 1d : 0d;
        }
        double fLow = weights.getOrDefault("state_low_weight", 0.3);
        double fOver = weights.getOrDefault("state_overstock_weight", 0.3);
        double fSlow = weights.getOrDefault("state_slow_weight", 0.2);
        double fSpike = weights.getOrDefault("state_spike_weight", 0.15);
        double fNorm = weights.getOrDefault("state_normal_weight", 0.1);
        double[] stateContrib = new double[n];
        for (int i = 0; i < n; i++) {
            // Low, overstock and slow pull the signal down, while spike and normal push it up.
            // With the defaults, a low-only day scores -0.3, a normal day 0.1, and a day with both
            // spike and overstock -0.15.
            stateContrib[i] = (-fLow * lowFlag[i])
                    - (fOver * overFlag[i])
                    - (fSlow * slowFlag[i])
                    + (fSpike * spikeFlag[i])
                    + (fNorm * normalFlag[i]);
        }
        double wSales = weights.getOrDefault("sales_growth_weight", 0.35);
        double wVar = weights.getOrDefault("inventory_variance_weight", 0.25);
        double wTurn = weights.getOrDefault("turnover_weight", 0.2);
        double wState = weights.getOrDefault("state_signal_weight", 0.3);

        double[] stageIndex = new double[n];
        // Each input is rescaled to [-1,1] before weighting so that series in different units
        // contribute comparably. Inventory volatility counts against the index. With the default
        // weights the index spans -1.1 to 1.1.
        double[] salesGrowthScaled = unitScale(salesGrowth);
        double[] invStdScaled = unitScale(invStd);
        double[] turnoverScaled = unitScale(turnoverSeries);
        double[] stateScaled = unitScale(stateContrib);
        for (int i = 0; i < n; i++) {
            stageIndex[i] = wSales * salesGrowthScaled[i]
                    - wVar * invStdScaled[i]
                    + wTurn * turnoverScaled[i]
                    + wState * stateScaled[i];
        }
        List<Map<String, Object>> lifecycleSegments = buildLifecycleSegments(stageIndex, dates);
        List<Map<String, Object>> turnoverBreakdown = buildTurnoverBreakdown(dates, salesArr, inventoryArr);

        // Must equal the horizon inside forecastInventory, since futureDates and the padding below
        // assume exactly this many forecast values.
        int forecastDays = 30;
        List<Double> forecastValues = forecastInventory(
                inventoryArr, salesArr, purchaseArr, stable, lifecycleWindow, weights, salesPercentile, turnoverSeries);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        List<String> dateLabels = dates.stream().map(formatter::format).collect(Collectors.toList());
        // dates is never empty here because the start date is never after the end date.
        LocalDate last = dates.get(dates.size() - 1);
        List<String> futureDates = new ArrayList<>();
        for (int i = 1; i <= forecastDays; i++) {
            futureDates.add(last.plusDays(i).format(formatter));
        }
        List<String> allDates = new ArrayList<>(dateLabels);
        allDates.addAll(futureDates);

        // Historical series are rounded to whole units; stableInventory keeps the raw doubles.
        List<Integer> purchaseByDay = Arrays.stream(purchaseArr).mapToInt(v -> (int) Math.round(v)).boxed().collect(Collectors.toList());
        List<Integer> salesByDay = Arrays.stream(salesArr).mapToInt(v -> (int) Math.round(v)).boxed().collect(Collectors.toList());
        List<Integer> inventoryByDay = Arrays.stream(inventoryArr).mapToInt(v -> (int) Math.round(v)).boxed().collect(Collectors.toList());
        List<Double> stableInventory = Arrays.stream(stable).boxed().collect(Collectors.toList());

        // Pads the history lists to the forecast length: zero purchase and sales, null inventory
        // so the chart leaves a gap, and the last stable level held flat.
        for (int i = 0; i < forecastDays; i++) {
            purchaseByDay.add(0);
            salesByDay.add(0);
            inventoryByDay.add(null);
            stableInventory.add(stable.length > 0 ? stable[stable.length - 1] : null);
        }

        // The forecast starts with one null per historical day so its 30 values line up with
        // futureDates inside allDates.
        List<Double> forecastInventory = new ArrayList<>();
        for (int i = 0; i < dates.size(); i++) {
            forecastInventory.add(null);
        }
        forecastInventory.addAll(forecastValues);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sku", sku);
        result.put("dates", allDates);
        result.put("purchaseByDay", purchaseByDay);
        result.put("salesByDay", salesByDay);
        result.put("inventoryByDay", inventoryByDay);
        result.put("stableInventory", stableInventory);
        result.put("forecastInventory", forecastInventory);
        result.put("lifecycleSegments", lifecycleSegments);
        result.put("purchaseQty", totalPurchase);
        result.put("salesQty", totalSales);
        result.put("currentInventory", (int) Math.round(currentInventory));
        result.put("turnoverRate", turnoverRate);
        result.put("turnoverBreakdown", turnoverBreakdown);
        return result;
    }

    /**
     * Lists distinct non-blank product codes from purchase records in natural String order, capped
     * at 20 rows with ids numbered from 1. Codes are kept untrimmed, so values that differ only by
     * surrounding spaces appear as separate rows. The category alternates by the parity of idx,
     * which has already been incremented, so row 1 gets the first label.
     */
    public List<Map<String, Object>> getProductList() {
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        Set<String> unique = purchaseRecords.stream()
                .map(PurchaseRecord::getProductCode)
                .filter(code -> code != null && !code.trim().isEmpty())
                .collect(Collectors.toSet());
        List<String> sorted = new ArrayList<>(unique);
        Collections.sort(sorted);
        List<Map<String, Object>> list = new ArrayList<>();
        int idx = 1;
        for (String code : sorted) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", idx++);
            row.put("name", "产品 " + code);
            row.put("code", code);
            row.put("category", idx % 2 == 0 ? "成品" : "半成品");
            list.add(row);
            if (list.size() >= 20) {
                break;
            }
        }
        return list;
    }

    public Map<String, Object> getProductDetail(int productId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", productId);
        result.put("name", "智能手表 Pro X1");
        result.put("code", "PRD-001");
        result.put("category", "成品");
        result.put("lifecycle", "成熟期");
        result.put("healthStatus", "健康");
        return result;
    }

    public Map<String, Object> getProductMetrics(int productId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("currentStock", 3560);
        result.put("turnoverRate", 25);
        result.put("capitalRatio", 8.5);
        result.put("healthIndex", 82);
        return result;
    }

    public Map<String, Object> getGrowthTrend(int productId, String timeRange) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dates", Arrays.asList("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"));
        result.put("totalStock", Arrays.asList(1200, 1320, 1450, 1680, 2100, 2580, 3200, 3560, 3480, 3350, 3200, 3100));
        result.put("purchased", Arrays.asList(800, 850, 900, 1100, 1400, 1600, 1800, 1500, 1200, 1000, 900, 850));
        result.put("assembled", Arrays.asList(400, 470, 550, 580, 700, 980, 1400, 2060, 2280, 2350, 2300, 2250));
        return result;
    }

    public List<Map<String, Object>> getLifecycleStages(int productId) {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(buildLifecycle("引入期", "2024年1月- 2024年4月", "产品刚推向市场，销量增长缓慢", 450, 8.5, false));
        list.add(buildLifecycle("成长期", "2024年5月- 2024年7月", "产品逐渐被市场接受，销量快速增长", 2150, 45.2, false));
        list.add(buildLifecycle("成熟期", "2024年8月- 2024年10月", "产品销量达到顶峰，市场趋于饱和", 3420, 5.8, true));
        list.add(buildLifecycle("衰退期", "2024年11月- 预计持续", "产品销量开始下降，市场份额减少", 3050, -3.2, false));
        return list;
    }

    public Map<String, Object> getFsmState(int productId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("currentState", "健康");
        List<Map<String, Object>> history = new ArrayList<>();
        history.add(buildState("健康", "2024-11-16 10:00:00"));
        history.add(buildState("低库存", "2024-11-15 08:30:00"));
        history.add(buildState("健康", "2024-11-14 14:20:00"));
        result.put("stateHistory", history);
        return result;
    }

    public Map<String, Object> getForecastData(int productId) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("historical", Arrays.asList(3350, 3200, 3100));
        result.put("forecast", Arrays.asList(3050, 2980, 2900, 2850, 2800, 2750));
        result.put("upperBound", Arrays.asList(3280, 3250, 3200, 3180, 3150, 3120));
        result.put("lowerBound", Arrays.asList(2820, 2710, 2600, 2520, 2450, 2380));
        return result;
    }

    /**
     * Same keys in the same order as a full trend result, with empty lists and zero numbers, so
     * callers can read either shape alike.
     */
    private Map<String, Object> buildEmptyTrend(String sku) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sku", sku);
        result.put("dates", Collections.emptyList());
        result.put("purchaseByDay", Collections.emptyList());
        result.put("salesByDay", Collections.emptyList());
        result.put("inventoryByDay", Collections.emptyList());
        result.put("stableInventory", Collections.emptyList());
        result.put("forecastInventory", Collections.emptyList());
        result.put("lifecycleSegments", Collections.emptyList());
        result.put("purchaseQty", 0);
        result.put("salesQty", 0);
        result.put("currentInventory", 0);
        result.put("turnoverRate", 0);
        result.put("turnoverBreakdown", Collections.emptyList());
        return result;
    }

    /**
     * Produces 30 daily forecasts. Each blends a drifting baseline around the last stable level
     * with a momentum step from the previous value, then is pulled back toward the stable level
     * when it looks under-, over- or slow-stocked. Each value feeds the next through lastVal, and
     * an empty history gives an empty list.
     */
    private List<Double> forecastInventory(double[] inventoryArr,
                                           double[] salesArr,
                                           double[] purchaseArr,
                                           double[] stableArr,
                                           int roll,
                                           Map<String, Double> weights,
                                           double salesPercentile,
                                           double[] turnoverSeries) {
        int forecastDays = 30;
        List<Double> values = new ArrayList<>();
        if (inventoryArr.length == 0) {
            return values;
        }
        double stableLast = stableArr.length > 0 ? stableArr[stableArr.length - 1] : inventoryArr[inventoryArr.length - 1];
        double lastVal = inventoryArr[inventoryArr.length - 1];
        double netFlowMean = 0d;
        // Mean daily net flow (purchases minus sales) over the last window days, with the window
        // clamped to the history length.
        int window = Math.min(roll, inventoryArr.length);
        if (window > 0) {
            double sum = 0d;
            for (int i = inventoryArr.length - window; i < inventoryArr.length; i++) {
                sum += purchaseArr[i] - salesArr[i];
            }
            netFlowMean = sum / window;
        }
        double momentum = 0d;
        // Momentum is the average daily inventory change over the same tail, skipping index 0
        // because it has no predecessor. Tail inventory 100, 96, 94 gives diffs -4 and -2, so
        // momentum is -3.
        if (inventoryArr.length > 1) {
            int start = Math.max(1, inventoryArr.length - window);
            double diffSum = 0d;
            int diffCount = 0;
            for (int i = start; i < inventoryArr.length; i++) {
                diffSum += inventoryArr[i] - inventoryArr[i - 1];
                diffCount++;
            }
            momentum = diffCount > 0 ? diffSum / diffCount : 0d;
        }
        double driftWeight = weights.getOrDefault("forecast_drift_weight", 0.15);
        // The recent sales mean, smoothed sales mean and last rolling turnover stay the same at
        // every horizon, so the slow and spike tests change only through proposal.
        double recentSalesMean = meanOfTail(salesArr, window);
        double salesMaMean = meanOfTail(rollingMean(salesArr, roll), roll);
        double turnoverRecent = turnoverSeries.length > 0 ? turnoverSeries[turnoverSeries.length - 1] : 0d;
        for (int horizon = 1; horizon <= forecastDays; horizon++) {
            // Worked step with stableLast 100, netFlowMean -2, the default drift 0.15, lastVal 90
            // and momentum -1: baseline is 99.7 and proposal is 0.6*99.7 + 0.4*89 = 95.42. That is
            // neither below 70 nor above 130, so no pull applies.
            double baseline = stableLast + driftWeight * netFlowMean * horizon;
            double proposal = 0.6 * baseline + 0.4 * (lastVal + momentum);
            boolean low = stableLast > 0 && proposal < stableLast * 0.7;
            boolean over = stableLast > 0 && proposal > stableLast * 1.3;
            boolean slow = recentSalesMean < salesPercentile && proposal > stableLast;
            boolean spike = salesMaMean > 0 && recentSalesMean > salesMaMean * 1.5;
            // Pull strength toward the stable level sums the conditions that fire; low and over
            // cannot both fire. The largest sum, over with turnover under 1 plus slow plus spike,
            // is 0.22+0.1+0.08+0.05 = 0.45, equal to the cap. Alpha 0.22 with proposal 150 and
            // stable 100 gives 0.78*150 + 0.22*100 = 139.
            double alpha = 0d;
            if (low) {
                alpha += 0.18;
            }
            if (over) {
                alpha += 0.22 + (turnoverRecent < 1.0 ? 0.1 : 0d);
            }
            if (slow) {
                alpha += 0.08;
            }
            if (spike) {
                alpha += 0.05;
            }
            alpha = Math.min(alpha, 0.45);
            double nextVal = proposal;
            if (stableLast > 0 && alpha > 0) {
                nextVal = (1 - alpha) * proposal + alpha * stableLast;
            }
            // Forecast inventory is floored at zero before it becomes the next step's lastVal.
            nextVal = Math.max(0d, nextVal);
            values.add(nextVal);
            lastVal = nextVal;
        }
        return values;
    }

    /**
     * Labels each day with stageName and merges consecutive equal labels into segments. Labels A A
     * B B B A give three segments covering indexes 0-1, 2-4 and 5-5. The last open run is closed
     * after the loop.
     */
    private List<Map<String, Object>> buildLifecycleSegments(double[] stageIndex, List<LocalDate> dates) {
        List<Map<String, Object>> segments = new ArrayList<>();
        if (stageIndex.length == 0 || dates.isEmpty()) {
            return segments;
        }
        String[] labels = new String[stageIndex.length];
        for (int i = 0; i < stageIndex.length; i++) {
            labels[i] = stageName(stageIndex[i]);
        }
        int segStart = 0;
        for (int i = 1; i < labels.length; i++) {
            if (!labels[i].equals(labels[segStart])) {
                segments.add(buildSegment(labels[segStart], dates.get(segStart), dates.get(i - 1), stageIndex, segStart, i - 1));
                segStart = i;
            }
        }
        segments.add(buildSegment(labels[segStart], dates.get(segStart), dates.get(dates.size() - 1), stageIndex, segStart, stageIndex.length - 1));
        return segments;
    }

    /**
     * The score is the mean stage index over the inclusive index range, rounded to three decimals.
     */
    private Map<String, Object> buildSegment(String name, LocalDate start, LocalDate end, double[] stageIndex, int startIdx, int endIdx) {
        double sum = 0d;
        for (int i = startIdx; i <= endIdx && i < stageIndex.length; i++) {
            sum += stageIndex[i];
        }
        double avg = endIdx >= startIdx ? sum / (endIdx - startIdx + 1) : 0d;
        Map<String, Object> segment = new LinkedHashMap<>();
        segment.put("name", name);
        segment.put("start", start.toString());
        segment.put("end", end.toString());
        segment.put("score", round(avg, 3));
        segment.put("color", STAGE_COLORS.get(name));
        return segment;
    }

    /**
     * One row per configured window, each covering the most recent windowLen days. Each row
     * divides summed sales, with negatives clamped to zero, by the trapezoid average of clamped
     * inventory. Windows longer than the history are clamped to n, so several can give identical
     * rows: with 20 days, windows 7 and 30 yield rows of 7 and 20 days. Rows are sorted by the
     * clamped length.
     */
    private List<Map<String, Object>> buildTurnoverBreakdown(List<LocalDate> dates,
                                                             double[] salesArr,
                                                             double[] inventoryArr) {
        List<Map<String, Object>> breakdown = new ArrayList<>();
        if (dates.isEmpty()) {
            return breakdown;
        }
        int n = dates.size();
        for (Integer window : StorageSettings.TURNOVER_WINDOWS) {
            // Null windows and windows of one day or less are skipped.
            if (window == null || window <= 1) {
                continue;
            }
            int windowLen = Math.min(window, n);
            double salesSum = 0d;
            double[] invSlice = new double[windowLen];
            for (int i = 0; i < windowLen; i++) {
                int idx = n - windowLen + i;
                salesSum += Math.max(0d, salesArr[idx]);
                invSlice[i] = Math.max(0d, inventoryArr[idx]);
            }
            double avgInventory = timeWeightedAverage(invSlice);
            double turnover = avgInventory > 1e-6 ? salesSum / avgInventory : 0d;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("windowDays", windowLen);
            row.put("start", dates.get(n - windowLen).toString());
            row.put("end", dates.get(n - 1).toString());
            row.put("salesSum", round(salesSum, 2));
            row.put("avgInventory", round(avgInventory, 2));
            row.put("turnover", round(turnover, 2));
            breakdown.add(row);
        }
        breakdown.sort(Comparator.comparingInt(row -> ((Number) row.get("windowDays")).intValue()));
        return breakdown;
    }

    /**
     * Checked top-down: 0.55 and above gets the first label, 0.15 up to 0.55 the second, and -0.25
     * and below the third. Everything strictly between -0.25 and 0.15 falls to the last, so 0.2
     * lands in the second and -0.1 in the last.
     */
    private String stageName(double value) {
        if (value >= 0.55) {
            return "成长期";
        }
        if (value >= 0.15) {
            return "成熟期";
        }
        if (value <= -0.25) {
            return "衰退期";
        }
        return "引入期";
    }

    /**
     * Earliest day present in either map; null only when both maps are empty.
     */
    private LocalDate minDate(Map<LocalDate, Double> purchase, Map<LocalDate, Double> sales) {
        LocalDate min = null;
        if (!purchase.isEmpty()) {
            min = purchase.keySet().stream().min(LocalDate::compareTo).orElse(null);
        }
        if (!sales.isEmpty()) {
            LocalDate minSales = sales.keySet().stream().min(LocalDate::compareTo).orElse(null);
            if (min == null || (minSales != null && minSales.isBefore(min))) {
                min = minSales;
            }
        }
        return min;
    }

    /**
     * Mirror of minDate: the latest day present in either map.
     */
    private LocalDate maxDate(Map<LocalDate, Double> purchase, Map<LocalDate, Double> sales) {
        LocalDate max = null;
        if (!purchase.isEmpty()) {
            max = purchase.keySet().stream().max(LocalDate::compareTo).orElse(null);
        }
        if (!sales.isEmpty()) {
            LocalDate maxSales = sales.keySet().stream().max(LocalDate::compareTo).orElse(null);
            if (max == null || (maxSales != null && maxSales.isAfter(max))) {
                max = maxSales;
            }
        }
        return max;
    }

    /**
     * Trailing windows shrink at the start: index i uses values from max(0, i-window+1) to i, so
     * the slice is never empty. With window 3 and values 5,1,3,9, index 1 gives (1+5)/2 = 3, and
     * index 3 gives the median of 1,3,9, which is 3.
     */
    private double[] rollingMedian(double[] values, int window) {
        int n = values.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - window + 1);
            double[] slice = Arrays.copyOfRange(values, start, i + 1);
            Arrays.sort(slice);
            double median;
            if (slice.length == 0) {
                median = 0d;
            } else if (slice.length % 2 == 1) {
                median = slice[slice.length / 2];
            } else {
                median = (slice[slice.length / 2 - 1] + slice[slice.length / 2]) / 2d;
            }
            result[i] = median;
        }
        return result;
    }

    /**
     * Same trailing window as rollingMedian, so early entries average fewer values.
     */
    private double[] rollingMean(double[] values, int window) {
        int n = values.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - window + 1);
            double sum = 0d;
            int count = 0;
            for (int j = start; j <= i; j++) {
                sum += values[j];
                count++;
            }
            result[i] = count > 0 ? sum / count : 0d;
        }
        return result;
    }

    /**
     * Sum over the trailing window; early entries sum fewer values.
     */
    private double[] rollingSum(double[] values, int window) {
        int n = values.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - window + 1);
            double sum = 0d;
            for (int j = start; j <= i; j++) {
                sum += values[j];
            }
            result[i] = sum;
        }
        return result;
    }

    /**
     * Population standard deviation from sums of values and squares. A one-value window gives 0,
     * and a tiny negative variance from floating-point error is clamped to 0 before the square
     * root.
     */
    private double[] rollingStd(double[] values, int window) {
        int n = values.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - window + 1);
            double sum = 0d;
            double sumSq = 0d;
            int count = 0;
            for (int j = start; j <= i; j++) {
                sum += values[j];
                sumSq += values[j] * values[j];
                count++;
            }
            if (count <= 1) {
                result[i] = 0d;
            } else {
                double mean = sum / count;
                double variance = (sumSq / count) - (mean * mean);
                result[i] = Math.sqrt(Math.max(variance, 0d));
            }
        }
        return result;
    }

    /**
     * Window sales total divided by the mean absolute inventory in the same window; a mean at or
     * below 1e-6 gives 0.
     */
    private double[] rollingTurnover(double[] salesArr, double[] inventoryArr, int window) {
        int n = salesArr.length;
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            int start = Math.max(0, i - window + 1);
            double salesSum = 0d;
            double invSum = 0d;
            int count = 0;
            for (int j = start; j <= i; j++) {
                salesSum += salesArr[j];
                invSum += Math.abs(inventoryArr[j]);
                count++;
            }
            double invAvg = count > 0 ? invSum / count : 0d;
            result[i] = invAvg > 1e-6 ? salesSum / invAvg : 0d;
        }
        return result;
    }

    /**
     * Min-max maps values onto [-1,1]: with min 2 and max 6, the value 4 maps to 0. A constant
     * series, whose range is below 1e-9, returns all zeros and so adds nothing to the weighted
     * index.
     */
    private double[] unitScale(double[] values) {
        if (values.length == 0) {
            return new double[0];
        }
        double min = Arrays.stream(values).min().orElse(0d);
        double max = Arrays.stream(values).max().orElse(0d);
        double range = max - min;
        double[] result = new double[values.length];
        if (Math.abs(range) < 1e-9) {
            return result;
        }
        for (int i = 0; i < values.length; i++) {
            result[i] = ((values[i] - min) / range) * 2d - 1d;
        }
        return result;
    }

    /**
     * Interpolates linearly between neighbours at position p/100*(len-1) on a sorted copy, leaving
     * the input untouched. With five values, the 30th percentile sits at 1.2, giving 0.8 of the
     * second value plus 0.2 of the third.
     */
    private double percentile(double[] values, double percentile) {
        if (values.length == 0) {
            return 0d;
        }
        double[] copy = Arrays.copyOf(values, values.length);
        Arrays.sort(copy);
        double idx = (percentile / 100d) * (copy.length - 1);
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) {
            return copy[lo];
        }
        double weight = idx - lo;
        return copy[lo] * (1 - weight) + copy[hi] * weight;
    }

    /**
     * Trapezoid average over unit steps: 2, 4, 6 gives ((2+4)/2 + (4+6)/2) / 2 = 4. A single value
     * returns itself, and an empty array returns 0.
     */
    private double timeWeightedAverage(double[] values) {
        if (values.length == 0) {
            return 0d;
        }
        if (values.length == 1) {
            return values[0];
        }
        double area = 0d;
        for (int i = 1; i < values.length; i++) {
            area += (values[i - 1] + values[i]) / 2d;
        }
        return area / (values.length - 1);
    }

    /**
     * Mean of the last window values, or of all values when window exceeds the length.
     */
    private double meanOfTail(double[] values, int window) {
        if (values.length == 0) {
            return 0d;
        }
        int start = Math.max(0, values.length - window);
        double sum = 0d;
        int count = 0;
        for (int i = start; i < values.length; i++) {
            sum += values[i];
            count++;
        }
        return count > 0 ? sum / count : 0d;
    }

    /**
     * Half-up rounding via Math.round on the scaled value: 3.14159 to two digits gives 314.159,
     * then 314, then 3.14.
     */
    private double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    /**
     * Builds one lifecycle row for getLifecycleStages, with keys in display order.
     */
    private Map<String, Object> buildLifecycle(String name, String period, String description, int sales, double growth, boolean current) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("period", period);
        row.put("description", description);
        row.put("sales", sales);
        row.put("growth", growth);
        row.put("current", current);
        return row;
    }

    /**
     * One entry of the getFsmState history, keyed state then timestamp.
     */
    private Map<String, Object> buildState(String state, String timestamp) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("state", state);
        row.put("timestamp", timestamp);
        return row;
    }
}
