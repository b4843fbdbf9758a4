/*
 * Computes semi-product statistics and finished-product assembly capacity from the mapping rows,
 * mapping headers and purchase records supplied by StorageDataLoader; the list, detail, turnover
 * and BOM methods instead return fixed sample maps, and create and update echo their input.
 * Mapping columns are located by header keywords, with positional fallbacks, and cells may hold
 * several comma-separated component codes. Purchase quantities are summed per product code and
 * rounded to whole units. getStatistics calls getAssemblyCapacity, so one statistics request reads
 * the loader's rows, headers and purchase records twice.
 */
package com.calrolor.storage.service;

import com.calrolor.storage.model.PurchaseRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 半成品分析服务：基于 mapping 数据计算统计与产能。
 */
@Service
public class SemiProductService {

    /**
     * Sole collaborator; every mapping-based method reads its data through it, and the service
     * keeps no other state.
     */
    private final StorageDataLoader dataLoader;

    public SemiProductService(StorageDataLoader dataLoader) {
        this.dataLoader = dataLoader;
    }

    /**
     * 统计：从 mapping 里汇总出所有半成品编码，并按采购数量累计总量。
     */
    public Map<String, Object> getStatistics() {
        List<List<Object>> mappingRows = dataLoader.getSemiMappingRows();
        List<String> headers = dataLoader.getSemiMappingHeaders();
        Set<String> semiCodes = collectSemiCodes(mappingRows, headers);
        // groupingBy sums repeated records for one code, so two purchases of 40 and 60 under the
        // same code give 100.0; groupingBy also rejects a null product code.
        Map<String, Double> purchaseByCode = dataLoader.getPurchaseRecords().stream()
                .collect(java.util.stream.Collectors.groupingBy(
                        PurchaseRecord::getProductCode,
                        java.util.stream.Collectors.summingDouble(PurchaseRecord::getQuantity)
                ));
        int totalQty = 0;
        for (String code : semiCodes) {
            // Each code's total is rounded on its own before adding. Codes A=2.4 and B=2.4 give
            // 2+2=4, not round(4.8)=5; a code with no purchases adds 0.
            double qty = purchaseByCode.getOrDefault(code, 0.0);
            totalQty += (int) Math.round(qty);
        }

        // Every item built by getAssemblyCapacity carries a capacity entry, so the 0 default is
        // never reached with that source.
        int estimatedFinished = getAssemblyCapacity().stream()
                .mapToInt(item -> ((Number) item.getOrDefault("capacity", 0)).intValue())
                .sum();

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalSemiProducts", semiCodes.size());
        result.put("totalQuantity", totalQty);
        result.put("estimatedFinished", estimatedFinished);
        return result;
    }

    /**
     * 列表：示例分页数据。
     */
    public Map<String, Object> getList(int page, int pageSize, String keyword, String status, String category) {
        List<Map<String, Object>> data = sampleSemiProducts();
        // Copy so the filter steps below never touch the sample list.
        List<Map<String, Object>> filtered = new ArrayList<>(data);

        // Case-sensitive substring match on either name or code, using the trimmed keyword.
        if (keyword != null && !keyword.trim().isEmpty()) {
            String key = keyword.trim();
            filtered = filtered.stream()
                    .filter(d -> d.get("name").toString().contains(key) || d.get("code").toString().contains(key))
                    .collect(java.util.stream.Collectors.toList());
        }
        // Blank values are ignored, but a non-blank status is compared exactly as passed,
        // untrimmed, against the stored status.
        if (status != null && !status.trim().isEmpty()) {
            filtered = filtered.stream()
                    .filter(d -> status.equals(d.get("status")))
                    .collect(java.util.stream.Collectors.toList());
        }
        if (category != null && !category.trim().isEmpty()) {
            filtered = filtered.stream()
                    .filter(d -> category.equals(d.get("category")))
                    .collect(java.util.stream.Collectors.toList());
        }

        int total = filtered.size();
        // Pages are 1-based: page 2 with pageSize 10 and 25 matches gives start 10, end 20; page 0
        // or a negative page clamps start to 0.
        int start = Math.max(0, (page - 1) * pageSize);
        int end = Math.min(total, start + pageSize);
        // A start past the end yields an empty list; otherwise the list is a subList view of
        // filtered.
        List<Map<String, Object>> list = start >= total ? Collections.emptyList() : filtered.subList(start, end);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        result.put("total", total);
        result.put("page", page);
        result.put("pageSize", pageSize);
        return result;
    }

    /**
     * 详情：示例数据。
     */
    public Map<String, Object> getDetail(int id) {
        // Only id comes from the caller; every other field is fixed sample data.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("code", "SEM-101");
        result.put("name", "电路板 PCB-A");
        result.put("category", "pcb");
        result.put("quantity", 3200);
        result.put("safeStock", 2000);
        result.put("status", "in-stock");
        return result;
    }

    /**
     * 新增：直接回显。
     */
    public Map<String, Object> create(Map<String, Object> payload) {
        // The payload is applied after the id, so a payload that contains "id" replaces 999.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", 999);
        if (payload != null) {
            result.putAll(payload);
        }
        return result;
    }

    /**
     * 更新：直接回显。
     */
    public Map<String, Object> update(int id, Map<String, Object> payload) {
        // As in create, an "id" key in the payload overrides the id argument.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        if (payload != null) {
            result.putAll(payload);
        }
        return result;
    }

    /**
     * 删除：占位。
     */
    public void delete(int id) {
        // 占位
    }

    /**
     * 周转分析：示例数据。
     */
    public List<Map<String, Object>> getTurnoverAnalysis() {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(buildTurnover("电路板 PCB-A", 18, 85, 850, 1200, "正常", "库存充足，周转良好"));
        list.add(buildTurnover("显示屏模块", 22, 78, 650, 1000, "正常", "建议保持当前库存水平"));
        return list;
    }

    /**
     * BOM 关系：示例数据。
     */
    public Map<String, Object> getBomRelation(String productCode) {
        // productCode is only echoed back; the product name and the BOM tree are the same for
        // every code.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("product", "智能手表 Pro X1");
        result.put("code", productCode);
        List<Map<String, Object>> bom = new ArrayList<>();
        Map<String, Object> module1 = new LinkedHashMap<>();
        module1.put("module", "电子模块");
        module1.put("items", Arrays.asList(
                buildBomItem("电路板 PCB-A", 1, 3200),
                buildBomItem("显示屏模块", 1, 2800),
                buildBomItem("锂电池组", 1, 1200)
        ));
        Map<String, Object> module2 = new LinkedHashMap<>();
        module2.put("module", "结构件");
        module2.put("items", Arrays.asList(
                buildBomItem("金属外壳", 1, 4500),
                buildBomItem("表带", 2, 5200)
        ));
        bom.add(module1);
        bom.add(module2);
        result.put("bom", bom);
        return result;
    }

    /**
     * 依据 mapping 行计算成品产能。
     * 产能 = 组件中可用数量的最小值。
     */
    public List<Map<String, Object>> getAssemblyCapacity() {
        List<List<Object>> mappingRows = dataLoader.getSemiMappingRows();
        List<String> headers = dataLoader.getSemiMappingHeaders();
        // No rows means no products, so getStatistics then reports estimatedFinished as 0.
        if (mappingRows.isEmpty()) {
            return Collections.emptyList();
        }

        // The fallback positions 0 to 3 are used when no header contains a keyword, assuming the
        // columns product, inner, outer, accessory in that order.
        int productIdx = findHeaderIndex(headers, new String[]{"成品", "成品编码", "产品编码", "产品代码"}, 0);
        int innerIdx = findHeaderIndex(headers, new String[]{"内芯", "内胆"}, 1);
        int outerIdx = findHeaderIndex(headers, new String[]{"外壳", "外套"}, 2);
        int accessoryIdx = findHeaderIndex(headers, new String[]{"配件", "附件"}, 3);

        Map<String, Double> purchaseByCode = dataLoader.getPurchaseRecords().stream()
                .collect(java.util.stream.Collectors.groupingBy(
                        PurchaseRecord::getProductCode,
                        java.util.stream.Collectors.summingDouble(PurchaseRecord::getQuantity)
                ));

        List<Map<String, Object>> results = new ArrayList<>();
        for (List<Object> row : mappingRows) {
            String productCode = toText(getValue(row, productIdx));
            // Rows without a product code are skipped and produce no result entry.
            if (productCode.isEmpty()) {
                continue;
            }

            // A list rather than a set, so order and duplicates from the three cells are kept; a
            // repeated code is listed twice but cannot change the minimum.
            List<String> components = new ArrayList<>();
            collectCodes(components, toText(getValue(row, innerIdx)));
            collectCodes(components, toText(getValue(row, outerIdx)));
            collectCodes(components, toText(getValue(row, accessoryIdx)));

            List<Map<String, Object>> componentList = new ArrayList<>();
            List<Integer> capacities = new ArrayList<>();

            for (String code : components) {
                // A component with no purchases counts as 0 available. Example: X has 120, Y has
                // 80.6, rounded to 81, and Z has none, so capacity is 0; without Z it would be 81.
                int available = (int) Math.round(purchaseByCode.getOrDefault(code, 0.0));
                Map<String, Object> comp = new LinkedHashMap<>();
                comp.put("code", code);
                comp.put("available", available);
                componentList.add(comp);
                capacities.add(available);
            }

            // A product whose three component cells are all empty gets capacity 0.
            int capacity = capacities.isEmpty() ? 0 : capacities.stream().min(Integer::compareTo).orElse(0);

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("product_code", productCode);
            // No separate name source is read, so the code doubles as the name.
            result.put("product_name", productCode);
            result.put("components", componentList);
            result.put("capacity", capacity);
            results.add(result);
        }
        return results;
    }

    /**
     * 从 mapping 行里提取全部半成品编码。
     */
    private Set<String> collectSemiCodes(List<List<Object>> rows, List<String> headers) {
        if (rows == null || rows.isEmpty()) {
            return Collections.emptySet();
        }
        // The fallback positions 1, 2 and 3 are the ones getAssemblyCapacity uses for the same
        // keywords, so both read the same columns when no header names them.
        int innerIdx = findHeaderIndex(headers, new String[]{"内芯", "内胆"}, 1);
        int outerIdx = findHeaderIndex(headers, new String[]{"外壳", "外套"}, 2);
        int accessoryIdx = findHeaderIndex(headers, new String[]{"配件", "附件"}, 3);
        // A set, so a code listed in several rows or columns is counted once in totalSemiProducts.
        Set<String> codes = new HashSet<>();
        for (List<Object> row : rows) {
            collectCodes(codes, toText(getValue(row, innerIdx)));
            collectCodes(codes, toText(getValue(row, outerIdx)));
            collectCodes(codes, toText(getValue(row, accessoryIdx)));
        }
        return codes;
    }

    /**
     * 解析单元格里的多个编码（支持中英文逗号分隔）。
     */
    private void collectCodes(Set<String> target, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        // Full-width commas are turned into ASCII ones first, so "A，B, C" yields A, B and C.
        String normalized = raw.replace('，', ',');
        for (String part : normalized.split(",")) {
            String code = part.trim();
            if (!code.isEmpty()) {
                target.add(code);
            }
        }
    }

    /**
     * Same parsing as the set version, but it keeps duplicates and order for getAssemblyCapacity's
     * per-component list.
     */
    private void collectCodes(List<String> target, String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        String normalized = raw.replace('，', ',');
        for (String part : normalized.split(",")) {
            String code = part.trim();
            if (!code.isEmpty()) {
                target.add(code);
            }
        }
    }

    /**
     * 在表头中查找匹配关键字的列索引。
     */
    private int findHeaderIndex(List<String> headers, String[] keywords, int fallback) {
        // Without headers the fallback is returned unchecked; if it lies beyond a row's length,
        // getValue gives null for that row.
        if (headers == null || headers.isEmpty()) {
            return fallback;
        }
        // Columns are scanned left to right and the first header containing any keyword wins, as a
        // substring test, so "成品编码" matches the keyword "成品".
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
        // With headers present, a fallback outside them becomes -1, which getValue turns into null
        // and toText into an empty string.
        return fallback < headers.size() ? fallback : -1;
    }

    /**
     * Returns null for a null row or an index outside it, so short or ragged rows act as empty
     * cells.
     */
    private Object getValue(List<Object> row, int index) {
        if (row == null || index < 0 || index >= row.size()) {
            return null;
        }
        return row.get(index);
    }

    /**
     * Null becomes an empty string, so callers test emptiness instead of null.
     */
    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value).trim();
    }

    private Map<String, Object> buildTurnover(String name, int avgTurnover, int usageRate,
                                              int monthlyConsumption, int reorderPoint,
                                              String stockStatus, String suggestion) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("avgTurnover", avgTurnover);
        row.put("usageRate", usageRate);
        row.put("monthlyConsumption", monthlyConsumption);
        row.put("reorderPoint", reorderPoint);
        row.put("stockStatus", stockStatus);
        row.put("suggestion", suggestion);
        return row;
    }

    private Map<String, Object> buildBomItem(String name, int quantity, int stock) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("quantity", quantity);
        item.put("stock", stock);
        return item;
    }

    /**
     * Fixed rows that getList filters and pages; nothing here comes from the data loader.
     */
    private List<Map<String, Object>> sampleSemiProducts() {
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(buildSample("SEM-101", "电路板 PCB-A", "pcb", 3200, 2000, "in-stock", Arrays.asList("智能手表 Pro X1", "智能手环"), "深圳电子有限公司", 15, 45.8, 146560));
        data.add(buildSample("SEM-102", "显示屏模块", "electronics", 2800, 1500, "in-stock", Arrays.asList("智能手表 Pro X1"), "京东方科技", 20, 128.5, 359800));
        return data;
    }

    private Map<String, Object> buildSample(String code, String name, String category, int quantity, int safeStock,
                                            String status, List<String> usedFor, String supplier, int leadTime,
                                            double unitPrice, double totalValue) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("code", code);
        row.put("name", name);
        row.put("category", category);
        row.put("quantity", quantity);
        row.put("safeStock", safeStock);
        row.put("status", status);
        row.put("usedForProducts", usedFor);
        row.put("supplier", supplier);
        row.put("leadTime", leadTime);
        row.put("unitPrice", unitPrice);
        row.put("totalValue", totalValue);
        return row;
    }
}
