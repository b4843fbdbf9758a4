/*
 * Builds dashboard payloads as insertion-ordered maps and lists from the purchase, sales,
 * assembly, product and semi-mapping data that StorageDataLoader returns. The overview and the SKU
 * and SPU tables first limit purchase and sales records to finished SKUs taken from product info.
 * They then sum quantities and amounts per SKU, SPU or in total, and derive inventory, purchase
 * share and turnover from those sums. The monthly series uses all dated records instead. Several
 * methods return fixed figures, and the settings methods pass through to the static
 * StorageSettings. The loader is the only instance state, and every call reads fresh lists from
 * it.
 */
package com.calrolor.storage.service;

import com.calrolor.storage.config.StorageSettings;
import com.calrolor.storage.model.AssemblyRecord;
import com.calrolor.storage.model.ProductInfo;
import com.calrolor.storage.model.PurchaseRecord;
import com.calrolor.storage.model.SalesRecord;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class InventoryService {

    /**
     * Each public method re-reads its lists from this loader, so results follow whatever the
     * loader currently holds.
     */
    private final StorageDataLoader dataLoader;

    public InventoryService(StorageDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * 概览数据
     */
    public Map<String, Object> getOverviewData() {
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();
        Set<String> finishedSkus = getFinishedSkus();
        // An empty finished set (no product info, or no usable codes) skips filtering, so every
        // record counts instead of none.
        if (!finishedSkus.isEmpty()) {
            purchaseRecords = purchaseRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
            salesRecords = salesRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
        }
        // Quantities are summed as doubles and rounded once, so two records of 2.4 give 5, not 4.
        int totalPurchaseQty = (int) Math.round(purchaseRecords.stream().mapToDouble(PurchaseRecord::getQuantity).sum());
        int totalSalesQty = (int) Math.round(salesRecords.stream().mapToDouble(SalesRecord::getQuantity).sum());
        int assemblyQty = calculateAssemblyQuantity(finishedSkus);
        // Example: 100 purchased + 20 assembled - 60 sold = 60; the result may be negative when
        // sales exceed supply.
        int totalInventory = totalPurchaseQty + assemblyQty - totalSalesQty;
        double totalValue = purchaseRecords.stream().mapToDouble(PurchaseRecord::getAmount).sum() / 10000.0;
        // Amounts are divided by 10000 and rounded to two decimals: a sum of 123456 becomes 12.35.
        totalValue = Math.round(totalValue * 100.0) / 100.0;
        // Average inventory is taken as half the current total, e.g. 60 gives 30, and 60 sales
        // then give a turnover of 2.0. When the total is zero or negative, the divisor falls back
        // to 1.0, so turnover equals the sales quantity and never divides by zero.
        double avgInventory = totalInventory > 0 ? totalInventory / 2.0 : 1.0;
        double turnoverRate = avgInventory > 0 ? totalSalesQty / avgInventory : 0.0;
        turnoverRate = Math.round(turnoverRate * 100.0) / 100.0;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalInventory", totalInventory);
        result.put("totalValue", totalValue);
        result.put("turnoverRate", turnoverRate);
        // Fixed value, not derived from any loaded record.
        result.put("inTransitRatio", 12.5);
        result.put("purchaseQty", totalPurchaseQty);
        result.put("salesQty", totalSalesQty);
        result.put("assemblyQty", assemblyQty);
        return result;
    }

    /**
     * 库存健康指数
     */
    public Map<String, Object> getHealthIndex() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Constant values; nothing here reads the loader.
        result.put("value", 78);
        result.put("status", "一般");
        result.put("trend", "up");
        return result;
    }

    /**
     * FSM状态分布
     */
    public List<Map<String, Object>> getFsmStates() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Counts, trends and percentages are literals passed to buildFsm, so the order and content
        // never change between calls.
        list.add(buildFsm("正常库存", 3250, "up", 5.2));
        list.add(buildFsm("低库存", 820, "down", 2.1));
        list.add(buildFsm("超储", 450, "up", 3.5));
        list.add(buildFsm("滞销", 230, "down", 1.2));
        list.add(buildFsm("在途", 580, "up", 4.8));
        list.add(buildFsm("待检", 350, "down", 0.5));
        return list;
    }

    /**
     * 生命周期占比分布
     */
    public Map<String, Object> getLifecycleDistribution() {
        Map<String, Object> result = new LinkedHashMap<>();

        // Literal counts per lifecycle stage; the two maps share the same keys in the same order.
        Map<String, Integer> finished = new LinkedHashMap<>();
        finished.put("引入期", 3200);
        finished.put("成长期", 8500);
        finished.put("成熟期", 12800);
        finished.put("衰退期", 4060);

        Map<String, Integer> semi = new LinkedHashMap<>();
        semi.put("引入期", 2100);
        semi.put("成长期", 5800);
        semi.put("成熟期", 7200);
        semi.put("衰退期", 2020);

        result.put("finished", finished);
        result.put("semi_finished", semi);
        return result;
    }

    /**
     * 结构水位总量
     */
    public Map<String, Object> getStructureData() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Literal totals, not derived from the loaded records.
        result.put("finished", 28560);
        result.put("semi_finished", 17120);
        return result;
    }

    /**
     * 月度对比数据（从收货单和订单/出货单数据计算）
     */
    public Map<String, Object> getMonthlyComparisonData() {
        // Unlike the overview and the tables, these records are not restricted to finished SKUs.
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();

        // 按月汇总收货单数量
        Map<YearMonth, Double> purchaseMonthly = new TreeMap<>();
        for (PurchaseRecord record : purchaseRecords) {
            LocalDate date = record.getDate();
            // Undated records are dropped from all three series, including the cumulative
            // inventory.
            if (date == null) {
                continue;
            }
            YearMonth month = YearMonth.from(date);
            purchaseMonthly.merge(month, record.getQuantity(), Double::sum);
        }

        // 按月汇总订单/出货单数量
        Map<YearMonth, Double> salesMonthly = new TreeMap<>();
        for (SalesRecord record : salesRecords) {
            LocalDate date = record.getDate();
            if (date == null) {
                continue;
            }
            YearMonth month = YearMonth.from(date);
            salesMonthly.merge(month, record.getQuantity(), Double::sum);
        }

        // 获取所有月份（合并收货单和订单/出货单的月份）
        Set<YearMonth> allMonths = new HashSet<>();
        allMonths.addAll(purchaseMonthly.keySet());
        allMonths.addAll(salesMonthly.keySet());

        List<YearMonth> sorted = new ArrayList<>(allMonths);
        Collections.sort(sorted);

        List<String> months = new ArrayList<>();
        List<Integer> purchase = new ArrayList<>();
        List<Integer> sales = new ArrayList<>();
        List<Integer> inventory = new ArrayList<>();

        // 计算库存（累积计算：收货 - 订单/出货）
        int cumulativeInventory = 0;

        for (YearMonth month : sorted) {
            double purchaseQty = purchaseMonthly.getOrDefault(month, 0.0);
            double salesQty = salesMonthly.getOrDefault(month, 0.0);

            // 库存 = 之前的库存 + 本月收货 - 本月订单/出货
            cumulativeInventory += (int) Math.round(purchaseQty - salesQty);

            // YearMonth.toString gives ISO year-month text.
            months.add(month.toString());
            purchase.add((int) Math.round(purchaseQty));
            sales.add((int) Math.round(salesQty));
            inventory.add(cumulativeInventory);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("months", months);
        result.put("purchase", purchase);
        result.put("sales", sales);
        result.put("inventory", inventory);
        return result;
    }

    /**
     * SKU汇总表（从收货单和订单/出货单数据计算，Top 20）
     */
    public List<Map<String, Object>> getSkuSummaryTable() {
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();
        // Blank codes are dropped, and the merge function keeps the first entry when a code
        // repeats.
        Map<String, ProductInfo> productInfoMap = dataLoader.getProductInfo().stream()
                .filter(info -> info.getProductCode() != null && !info.getProductCode().trim().isEmpty())
                .collect(Collectors.toMap(ProductInfo::getProductCode, info -> info, (a, b) -> a));
        Set<String> finishedSkus = getFinishedSkus();
        if (!finishedSkus.isEmpty()) {
            purchaseRecords = purchaseRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
            salesRecords = salesRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
        }

        // 按SKU汇总收货单数据
        Map<String, double[]> purchaseSummary = new HashMap<>(); // [purchaseQty, purchaseAmount]
        for (PurchaseRecord record : purchaseRecords) {
            // Two-slot accumulator: index 0 sums quantity, index 1 sums amount.
            double[] agg = purchaseSummary.computeIfAbsent(record.getProductCode(), k -> new double[2]);
            agg[0] += record.getQuantity();
            agg[1] += record.getAmount();
        }

        // 按SKU汇总订单/出货单数据
        Map<String, Double> salesSummary = new HashMap<>();
        for (SalesRecord record : salesRecords) {
            // Sales are summed by code without any date check, so undated sales still count.
            salesSummary.merge(record.getProductCode(), record.getQuantity(), Double::sum);
        }

        // 计算总采购金额（用于计算采购占比）
        double totalAmount = purchaseSummary.values().stream().mapToDouble(v -> v[1]).sum();

        List<Map<String, Object>> result = new ArrayList<>();
        // Rows come only from SKUs with purchases; a SKU that appears only in sales gets no row.
        for (Map.Entry<String, double[]> entry : purchaseSummary.entrySet()) {
            String sku = entry.getKey();
            double purchaseQty = entry.getValue()[0];
            double purchaseAmount = entry.getValue()[1];
            double salesQty = salesSummary.getOrDefault(sku, 0.0);

            // 库存 = 收货 - 订单/出货
            double inventory = purchaseQty - salesQty;

            // 采购占比(%)
            double amountRatio = totalAmount > 0 ? (purchaseAmount / totalAmount * 100.0) : 0.0;

            // 周转率 = 订单/出货数量 / 平均库存
            double avgInventory = (purchaseQty + inventory) / 2.0;
            double turnoverRate = avgInventory > 0 ? (salesQty / avgInventory) : 0.0;

            ProductInfo info = productInfoMap.get(sku);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("sku", sku);
            // SKUs missing from product info get empty attribute and SPU text rather than null.
            row.put("attribute", info != null ? info.getAttribute() : "");
            row.put("spuName", info != null ? info.getSpuName() : "");
            row.put("purchaseQty", (int) Math.round(purchaseQty));
            row.put("salesQty", (int) Math.round(salesQty));
            row.put("inventory", (int) Math.round(inventory));
            row.put("purchaseAmount", Math.round(purchaseAmount * 100.0) / 100.0);
            row.put("amountRatio", Math.round(amountRatio * 100.0) / 100.0);
            row.put("turnoverRate", Math.round(turnoverRate * 100.0) / 100.0);
            result.add(row);
        }

        // 按采购数量倒序排列，取Top 20
        result.sort(Comparator.comparing((Map<String, Object> row) -> ((Number) row.getOrDefault("purchaseQty", 0)).doubleValue()).reversed());
        if (result.size() > 20) {
            // subList returns a view backed by the sorted list, not a separate copy.
            return result.subList(0, 20);
        }
        return result;
    }

    /**
     * SPU汇总表（从收货单和订单/出货单数据计算）
     */
    public List<Map<String, Object>> getSpuSummaryTable() {
        List<PurchaseRecord> purchaseRecords = dataLoader.getPurchaseRecords();
        List<SalesRecord> salesRecords = dataLoader.getSalesRecords();
        Map<String, ProductInfo> productInfoMap = dataLoader.getProductInfo().stream()
                .filter(info -> info.getProductCode() != null && !info.getProductCode().trim().isEmpty())
                .collect(Collectors.toMap(ProductInfo::getProductCode, info -> info, (a, b) -> a));
        Set<String> finishedSkus = getFinishedSkus();
        if (!finishedSkus.isEmpty()) {
            purchaseRecords = purchaseRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
            salesRecords = salesRecords.stream()
                    .filter(r -> finishedSkus.contains(r.getProductCode()))
                    .collect(Collectors.toList());
        }

        // 按SKU汇总收货单数据
        Map<String, double[]> purchaseSummary = new HashMap<>(); // [purchaseQty, purchaseAmount]
        for (PurchaseRecord record : purchaseRecords) {
            double[] agg = purchaseSummary.computeIfAbsent(record.getProductCode(), k -> new double[2]);
            agg[0] += record.getQuantity();
            agg[1] += record.getAmount();
        }

        // 按SKU汇总订单/出货单数据
        Map<String, Double> salesSummary = new HashMap<>();
        for (SalesRecord record : salesRecords) {
            salesSummary.merge(record.getProductCode(), record.getQuantity(), Double::sum);
        }

        // 按SPU聚合数据
        Map<String, SpuAggregate> aggregates = new HashMap<>();
        for (Map.Entry<String, double[]> entry : purchaseSummary.entrySet()) {
            String sku = entry.getKey();
            ProductInfo info = productInfoMap.get(sku);
            // Missing or blank SPU names share one default label. Other names are used untrimmed
            // as keys, so names that differ only in surrounding spaces form separate groups.
            String spu = (info != null && info.getSpuName() != null && !info.getSpuName().trim().isEmpty())
                    ? info.getSpuName() : "未命名SPU";

            SpuAggregate agg = aggregates.computeIfAbsent(spu, k -> new SpuAggregate());
            agg.purchaseQty += entry.getValue()[0];
            agg.purchaseAmount += entry.getValue()[1];
            // Sales are added only for SKUs with purchases, so sales of never-purchased SKUs are
            // not in any SPU total.
            agg.salesQty += salesSummary.getOrDefault(sku, 0.0);
            // The keys of purchaseSummary are unique, so this counts distinct purchased SKUs in
            // the SPU.
            agg.skuCount += 1;

            // 统计属性
            if (info != null && info.getAttribute() != null && !info.getAttribute().trim().isEmpty()) {
                // The attribute is trimmed before counting, so " X" and "X" tally together.
                String attr = info.getAttribute().trim();
                agg.attributeCount.merge(attr, 1, Integer::sum);
            }
        }

        // 计算总采购金额（用于计算采购占比）
        double totalAmount = aggregates.values().stream().mapToDouble(a -> a.purchaseAmount).sum();

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, SpuAggregate> entry : aggregates.entrySet()) {
            String spu = entry.getKey();
            SpuAggregate agg = entry.getValue();

            // 库存 = 收货 - 订单/出货
            double inventory = agg.purchaseQty - agg.salesQty;

            // 采购占比(%)
            double amountRatio = totalAmount > 0 ? (agg.purchaseAmount / totalAmount * 100.0) : 0.0;

            // 周转率 = 订单/出货数量 / 平均库存
            double avgInventory = (agg.purchaseQty + inventory) / 2.0;
            // Same average-inventory formula as the SKU table, applied to the SPU totals.
            double turnoverRate = avgInventory > 0 ? (agg.salesQty / avgInventory) : 0.0;

            // 获取最常见的属性
            String mostCommonAttr = agg.getMostCommonAttribute();

            Map<String, Object> row = new LinkedHashMap<>();
            row.put("spu", spu);
            row.put("attribute", mostCommonAttr);
            row.put("skuCount", agg.skuCount);
            row.put("purchaseQty", (int) Math.round(agg.purchaseQty));
            row.put("salesQty", (int) Math.round(agg.salesQty));
            row.put("inventory", (int) Math.round(inventory));
            row.put("purchaseAmount", Math.round(agg.purchaseAmount * 100.0) / 100.0);
            row.put("amountRatio", Math.round(amountRatio * 100.0) / 100.0);
            row.put("turnoverRate", Math.round(turnoverRate * 100.0) / 100.0);
            result.add(row);
        }

        // 按采购金额倒序排列
        result.sort(Comparator.comparing((Map<String, Object> row) -> ((Number) row.getOrDefault("purchaseAmount", 0)).doubleValue()).reversed());
        return result;
    }

    /**
     * 月度周转率表（暂不实现，返回空列表）
     */
    public List<Map<String, Object>> getMonthlyTurnoverTable() {
        // Collections.emptyList is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }

    /**
     * 获取分析设置
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> result = new LinkedHashMap<>();
        // Current weights sit beside the constant defaults, so a client can compare or reset them.
        result.put("data", StorageSettings.getAnalysisWeights());
        result.put("defaults", StorageSettings.DEFAULT_ANALYSIS_WEIGHTS);
        return result;
    }

    /**
     * 更新分析设置
     */
    public Map<String, Object> updateSettings(Map<String, Object> payload) {
        // Settings live in static StorageSettings, so the update is seen by every caller and
        // instance. The response echoes the weights as they are after the update.
        StorageSettings.updateAnalysisWeights(payload);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", StorageSettings.getAnalysisWeights());
        return result;
    }

    /**
     * Mutable per-SPU accumulator, filled and read only inside getSpuSummaryTable.
     */
    private static class SpuAggregate {
        double purchaseQty;
        double purchaseAmount;
        double salesQty;
        int skuCount;
        Map<String, Integer> attributeCount = new HashMap<>();

        String getMostCommonAttribute() {
            if (attributeCount.isEmpty()) {
                return "";
            }
            // On a tie in counts, the attribute returned depends on HashMap iteration order.
            return attributeCount.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse("");
        }
    }

    /**
     * Counts assembly output that belongs to finished products, either directly or through the
     * semi-product codes that the mapping table links to them.
     */
    private int calculateAssemblyQuantity(Set<String> finishedSkus) {
        List<AssemblyRecord> assemblyRecords = dataLoader.getAssemblyRecords();
        if (assemblyRecords.isEmpty()) {
            return 0;
        }
        Map<String, Set<String>> semiToFinished = buildSemiToFinishedMap();
        if (semiToFinished.isEmpty() || finishedSkus == null || finishedSkus.isEmpty()) {
            // With no mapping or no finished set, every assembly record counts, including those
            // with blank codes.
            return (int) Math.round(assemblyRecords.stream().mapToDouble(AssemblyRecord::getQuantity).sum());
        }
        double total = 0.0;
        for (AssemblyRecord record : assemblyRecords) {
            String code = record.getProductCode();
            if (code == null || code.trim().isEmpty()) {
                continue;
            }
            // Example: if semi code S maps to finished F and F is in the set, a record for S
            // counts; a record for S that maps only to excluded codes does not.
            if (finishedSkus.contains(code)) {
                total += record.getQuantity();
            } else {
                Set<String> finished = semiToFinished.get(code);
                if (finished != null && finished.stream().anyMatch(finishedSkus::contains)) {
                    total += record.getQuantity();
                }
            }
        }
        return (int) Math.round(total);
    }

    /**
     * Inverts the mapping sheet: each row names one finished product and its component codes, and
     * the result maps each component code to every finished product that uses it.
     */
    private Map<String, Set<String>> buildSemiToFinishedMap() {
        List<List<Object>> rows = dataLoader.getSemiMappingRows();
        List<String> headers = dataLoader.getSemiMappingHeaders();
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // Each column is found by header keyword, falling back to positions 0 to 3 when no header
        // matches.
        int prodIdx = findHeaderIndex(headers, new String[]{"成品", "成品编码", "产品编码", "产品代码"}, 0);
        int innerIdx = findHeaderIndex(headers, new String[]{"内芯", "内胆"}, 1);
        int outerIdx = findHeaderIndex(headers, new String[]{"外壳", "外套", "外壳编码"}, 2);
        int accessoryIdx = findHeaderIndex(headers, new String[]{"配件", "附件"}, 3);

        Map<String, Set<String>> map = new HashMap<>();
        for (List<Object> row : rows) {
            String productCode = toText(getValue(row, prodIdx));
            // Rows without a finished-product code add nothing, whatever components they list.
            if (productCode.isEmpty()) {
                continue;
            }
            List<String> semiCodes = new ArrayList<>();
            collectCodes(semiCodes, toText(getValue(row, innerIdx)));
            collectCodes(semiCodes, toText(getValue(row, outerIdx)));
            collectCodes(semiCodes, toText(getValue(row, accessoryIdx)));
            for (String code : semiCodes) {
                // A component listed in several rows collects all of their finished codes, and
                // repeats collapse in the set.
                map.computeIfAbsent(code, k -> new HashSet<>()).add(productCode);
            }
        }
        return map;
    }

    private void collectCodes(List<String> target, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        // Full-width commas are turned into ASCII ones, so "A，B" and "A,B" both give A and B.
        String normalized = raw.replace('，', ',');
        for (String part : normalized.split(",")) {
            String code = part.trim();
            if (!code.isEmpty()) {
                target.add(code);
            }
        }
    }

    /**
     * Builds the finished-SKU set that filters the overview and both tables; an empty result turns
     * that filtering off.
     */
    private Set<String> getFinishedSkus() {
        List<ProductInfo> infos = dataLoader.getProductInfo();
        if (infos.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> finished = new HashSet<>();
        for (ProductInfo info : infos) {
            String code = info.getProductCode();
            if (code == null || code.trim().isEmpty()) {
                continue;
            }
            String category = info.getCategory();
            if (category == null) {
                // Entries with no category are treated as finished.
                finished.add(code);
                continue;
            }
            // Locale.ROOT keeps case mapping independent of the default locale; lowercasing leaves
            // the CJK keywords and their matches unchanged.
            String text = category.toLowerCase(Locale.ROOT);
            if (text.contains("半成") || text.contains("辅料") || text.contains("配件")) {
                continue;
            }
            finished.add(code);
        }
        return finished;
    }

    /**
     * Keys are inserted in a fixed order, so the JSON field order stays stable.
     */
    private Map<String, Object> buildFsm(String name, int count, String trend, double percentage) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("count", count);
        row.put("trend", trend);
        row.put("percentage", percentage);
        return row;
    }

    /**
     * Scans headers left to right and returns the first one whose trimmed text contains any
     * keyword as a substring. A header such as "外壳编码" therefore matches the shorter "外壳".
     */
    private int findHeaderIndex(List<String> headers, String[] keywords, int fallback) {
        if (headers == null || headers.isEmpty()) {
            // Without headers, the fallback is returned unchecked; getValue's bounds check still
            // protects short rows.
            return fallback;
        }
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i) == null ? "" : headers.get(i).trim();
            if (header.isEmpty()) {
                continue;
            }
            for (String keyword : keywords) {
                if (keyword != null && !keyword.isEmpty() && header.contains(keyword)) {
                    return i;
                }
            }
        }
        // The fallback is used only if that column exists: with 3 headers, fallback 3 becomes -1,
        // which getValue turns into null and toText into "".
        return fallback < headers.size() ? fallback : -1;
    }

    private Object getValue(List<Object> row, int index) {
        // Negative or out-of-range indexes and null rows give null instead of throwing.
        if (row == null || index < 0 || index >= row.size()) {
            return null;
        }
        return row.get(index);
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        // Any cell type is turned into trimmed text, so numeric codes are compared as strings.
        return String.valueOf(value).trim();
    }
}
