package com.calrolor.storage.service;

import com.calrolor.storage.model.AssemblyRecord;
import com.calrolor.storage.model.ProductInfo;
import com.calrolor.storage.model.PurchaseRecord;
import com.calrolor.storage.model.SalesRecord;
import com.calrolor.storage.util.ExcelSheet;
import com.calrolor.storage.util.ExcelUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class StorageDataLoader {
    /**
     * Cache entry lifetime in milliseconds: 300000 ms is five minutes.
     */
    private static final long CACHE_EXPIRE_MILLIS = 300000L;
    /** The words that the find*File methods look for, all workbooks together. */
    private static final String[] WORKBOOK_KEYWORDS = {"入库", "采购", "订单", "销售", "组装", "匹配", "产品", "资料"};

    /**
     * Third choice for the data folder; the empty default means it is skipped unless the property
     * is set.
     */
    @Value("${storage.data.path:}")
    private String storageDataPath;

    /**
     * Set once by init; null only before init has run, in which case resolveDir yields null and
     * every loader returns empty data.
     */
    private Path basePath;
    /**
     * Keyed by the fixed names the getters pass; each key is always used with the same value type,
     * which keeps the unchecked cast in getCached sound.
     */
    private final ConcurrentMap<String, CacheEntry<?>> cache = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // The folder must be resolved before warmUp, since every file lookup goes through
        // basePath.
        this.basePath = resolveBasePath();
        System.out.println("StorageDataLoader basePath: " + (this.basePath == null ? "<null>" : this.basePath.toAbsolutePath()));
        // Warm-up fills the cache at startup so the first requests do not pay for reading the
        // workbooks.
        warmUp();
    }

    private void warmUp() {
        // The first loader that throws stops the rest, and the error is only printed; the skipped
        // keys stay uncached and load on their first request.
        try {
            getPurchaseRecords();
            getSalesRecords();
            getAssemblyRecords();
            getProductInfo();
            getSemiMappingRows();
        } catch (Exception e) {
            System.out.println("StorageDataLoader warm-up failed: " + e.getMessage());
        }
    }

    public List<PurchaseRecord> getPurchaseRecords() {
        return getCached("purchase_records", this::loadPurchaseRecords);
    }

    public List<SalesRecord> getSalesRecords() {
        return getCached("sales_records", this::loadSalesRecords);
    }

    public List<AssemblyRecord> getAssemblyRecords() {
        return getCached("assembly_records", this::loadAssemblyRecords);
    }

    public List<ProductInfo> getProductInfo() {
        return getCached("product_info", this::loadProductInfo);
    }

    public List<List<Object>> getSemiMappingRows() {
        return getCached("semi_mapping", this::loadSemiMappingRows);
    }

    /**
     * Uses its own cache key, so the mapping workbook is read separately for headers and for rows,
     * and the two may come from loads up to five minutes apart.
     */
    public List<String> getSemiMappingHeaders() {
        ExcelSheet sheet = getCached("semi_mapping_sheet", this::loadSemiMappingSheet);
        // Kept for a null sheet; loadSemiMappingSheet itself returns an empty sheet rather than
        // null when no file is found.
        return sheet == null ? Collections.<String>emptyList() : sheet.getHeaders();
    }

    /**
     * After clearing, every getter reloads from disk on its next call.
     */
    public void clearCache() {
        this.cache.clear();
    }

    private List<PurchaseRecord> loadPurchaseRecords() {
        ExcelSheet sheet = loadPurchaseSheet();
        if (sheet.getRows().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> headers = sheet.getHeaders();
        // The last argument is the column used when no header matches; here the date is assumed in
        // the first column.
        int dateIdx = findHeaderIndex(headers, new String[]{"业务日期", "日期"}, 0);
        int codeIdx = findHeaderIndex(headers, new String[]{"产品代码", "产品编码", "编码", "代码"}, 1);
        int qtyIdx = findHeaderIndex(headers, new String[]{"数量", "入库数量"}, 2);
        int amountIdx = findHeaderIndex(headers, new String[]{"实际金额", "金额"}, 3);
        List<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        // Rows with a blank product code are dropped; rows with an unreadable date keep a null
        // date, and an unreadable quantity or amount becomes 0.
        for (List<Object> row : sheet.getRows()) {
            String code = toText(getValue(row, codeIdx)).trim();
            if (code.isEmpty()) {
                continue;
            }
            LocalDate date = toLocalDate(getValue(row, dateIdx));
            double qty = toDouble(getValue(row, qtyIdx));
            double amount = toDouble(getValue(row, amountIdx));
            records.add(new PurchaseRecord(code, date, qty, amount));
        }
        return records;
    }

    private List<SalesRecord> loadSalesRecords() {
        ExcelSheet sheet = loadSalesSheet();
        if (sheet.getRows().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> headers = sheet.getHeaders();
        int codeIdx = findHeaderIndex(headers, new String[]{"商家编码", "产品编码", "产品代码", "编码"}, 0);
        int qtyIdx = findHeaderIndex(headers, new String[]{"购买数量", "数量"}, 1);
        int dateIdx = findHeaderIndex(headers, new String[]{"订单创建时间", "创建时间", "日期"}, 2);
        List<SalesRecord> records = new ArrayList<SalesRecord>();
        for (List<Object> row : sheet.getRows()) {
            String code = toText(getValue(row, codeIdx)).trim();
            if (code.isEmpty()) {
                continue;
            }
            LocalDate date = toLocalDate(getValue(row, dateIdx));
            double qty = toDouble(getValue(row, qtyIdx));
            records.add(new SalesRecord(code, date, qty));
        }
        return records;
    }

    private List<AssemblyRecord> loadAssemblyRecords() {
        ExcelSheet sheet = loadAssemblySheet();
        if (sheet.getRows().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> headers = sheet.getHeaders();
        int codeIdx = findHeaderIndex(headers, new String[]{"产品编码", "产品代码", "半成品"}, 0);
        int qtyIdx = findHeaderIndex(headers, new String[]{"数量", "入库数量"}, 1);
        int dateIdx = findHeaderIndex(headers, new String[]{"日期", "时间"}, 2);
        List<AssemblyRecord> records = new ArrayList<AssemblyRecord>();
        for (List<Object> row : sheet.getRows()) {
            String code = toText(getValue(row, codeIdx)).trim();
            if (code.isEmpty()) {
                continue;
            }
            LocalDate date = toLocalDate(getValue(row, dateIdx));
            double qty = toDouble(getValue(row, qtyIdx));
            // Unlike purchases and sales, assembly rows need a positive quantity, so a blank,
            // unparseable, zero or negative quantity drops the row.
            if (qty <= 0) {
                continue;
            }
            records.add(new AssemblyRecord(code, date, qty));
        }
        return records;
    }

    private List<ProductInfo> loadProductInfo() {
        ExcelSheet sheet = loadProductInfoSheet();
        if (sheet.getRows().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> headers = sheet.getHeaders();
        int codeIdx = findHeaderIndex(headers, new String[]{"产品代码", "产品编码", "编码", "代码"}, 0);
        int nameIdx = findHeaderIndex(headers, new String[]{"产品名称", "名称"}, 1);
        // The fallback columns for category, attribute, SPU and price are fixed positions; when
        // the sheet has too few headers, findHeaderIndex returns -1 and the field reads as empty.
        int categoryIdx = findHeaderIndex(headers, new String[]{"分类", "成品", "半成品", "辅料"}, 4);
        int attributeIdx = findHeaderIndex(headers, new String[]{"属性", "等级", "ABC"}, 10);
        int spuIdx = findHeaderIndex(headers, new String[]{"SPU"}, 5);
        int priceIdx = findHeaderIndex(headers, new String[]{"价格", "单价"}, 6);
        List<ProductInfo> infos = new ArrayList<ProductInfo>();
        for (List<Object> row : sheet.getRows()) {
            String code = toText(getValue(row, codeIdx)).trim();
            if (code.isEmpty()) {
                continue;
            }
            String name = toText(getValue(row, nameIdx)).trim();
            String category = toText(getValue(row, categoryIdx)).trim();
            String attribute = toText(getValue(row, attributeIdx)).trim();
            String spu = toText(getValue(row, spuIdx)).trim();
            Double price = null;
            Object priceObj = getValue(row, priceIdx);
            if (priceObj != null) {
                double parsed = toDouble(priceObj);
                if (parsed > 0) {
                    price = parsed;
                }
            }
            infos.add(new ProductInfo(code, name, category, attribute, spu, price));
        }
        return infos;
    }

    private List<List<Object>> loadSemiMappingRows() {
        ExcelSheet sheet = loadSemiMappingSheet();
        if (sheet.getRows().isEmpty()) {
            return Collections.emptyList();
        }
        return sheet.getRows();
    }

    private ExcelSheet loadSemiMappingSheet() {
        Path file = findSemiMappingFile();
        if (file == null) {
            return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
        }
        return ExcelUtils.readSheet(file, 0);
    }

    private ExcelSheet loadPurchaseSheet() {
        Path file = findPurchaseFile();
        if (file == null) {
            return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
        }
        return ExcelUtils.readSheet(file, 0);
    }

    private ExcelSheet loadSalesSheet() {
        Path file = findSalesFile();
        if (file == null) {
            return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
        }
        return ExcelUtils.readSheet(file, 0);
    }

    private ExcelSheet loadAssemblySheet() {
        Path file = findAssemblyFile();
        if (file == null) {
            return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
        }
        // Passes 1 where every other loader passes 0.
        return ExcelUtils.readSheet(file, 1);
    }

    private ExcelSheet loadProductInfoSheet() {
        Path file = findProductInfoFile();
        if (file == null) {
            return new ExcelSheet(Collections.<String>emptyList(), Collections.<List<Object>>emptyList());
        }
        return ExcelUtils.readSheet(file, 0);
    }

    private Path resolveBasePath() {
        // DTM_DATA_PATH wins when non-blank; otherwise INVENTORY_DATA_PATH is used, and a blank or
        // missing one becomes "" and is skipped.
        String envPath = Optional.ofNullable(System.getenv("DTM_DATA_PATH"))
            .filter(v -> !v.trim().isEmpty())
            .orElseGet(() -> Optional.ofNullable(System.getenv("INVENTORY_DATA_PATH")).orElse(""));
        if (!envPath.trim().isEmpty()) {
            Path candidate = Paths.get(envPath.trim());
            // Only existence is checked, so an existing regular file would also be accepted as the
            // base.
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        if (storageDataPath != null && !storageDataPath.trim().isEmpty()) {
            Path candidate = Paths.get(storageDataPath.trim());
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        Path direct = Paths.get(System.getProperty("user.dir"), "dtm-storage", "data");
        if (Files.exists(direct)) {
            return direct;
        }
        Path parent = Paths.get(System.getProperty("user.dir"), "..", "dtm-storage", "data").normalize();
        if (Files.exists(parent)) {
            return parent;
        }
        Path fallback = Paths.get(System.getProperty("user.dir"), "data");
        if (Files.exists(fallback)) {
            return fallback;
        }
        // When no candidate exists, the missing dtm-storage/data path under the working directory
        // is still returned, so basePath is never null after init and lookups just find no files.
        return direct;
    }

    private Path findPurchaseFile() {
        Path dir = resolveDir("入库数据");
        return findFile(dir, "入库", "采购");
    }

    private Path findSalesFile() {
        Path dir = resolveDir("销售数据");
        return findFile(dir, "订单", "销售");
    }

    private Path findAssemblyFile() {
        Path dir = resolveDir("半成品组装");
        return findFile(dir, "组装");
    }

    private Path findSemiMappingFile() {
        Path dir = resolveDir("半成品组装");
        return findFile(dir, "匹配");
    }

    private Path findProductInfoFile() {
        Path dir = resolveDir("入库数据");
        return findFile(dir, "产品", "资料");
    }

    /**
     * Returns the named subfolder when present, else the base folder itself, so a flat layout with
     * all workbooks in one folder still works and only file name keywords tell them apart.
     */
    private Path resolveDir(String dirName) {
        if (this.basePath == null) {
            return null;
        }
        Path direct = this.basePath.resolve(dirName);
        if (Files.exists(direct)) {
            return direct;
        }
        return this.basePath;
    }

    /**
     * Only regular files ending in .xlsx, in any letter case, are considered. They are sorted by
     * file name, and the first one whose name contains any keyword is returned. File order decides
     * the pick, not keyword order.
     */
    private Path findFile(Path dir, String... keywords) {
        if (dir == null || !Files.exists(dir)) {
            return null;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> candidates = stream.filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xlsx"))
                .sorted(Comparator.comparing((Path p) -> p.getFileName()))
                .collect(Collectors.toList());
            for (Path candidate : candidates) {
                String name = candidate.getFileName().toString();
                // With no keywords, the first .xlsx file in name order is returned.
                if (keywords == null || keywords.length == 0) {
                    return candidate;
                }
                for (String keyword : keywords) {
                    if (keyword != null && !keyword.isEmpty() && name.contains(keyword)) {
                        return candidate;
                    }
                }
            }
            // When no file name contains a keyword, the alphabetically first .xlsx named for no
            // workbook is returned, so a missing file never loads another workbook of the folder.
            return candidates.stream()
                .filter(p -> Arrays.stream(WORKBOOK_KEYWORDS).noneMatch(p.getFileName().toString()::contains))
                .findFirst().orElse(null);
        } catch (Exception e) {
            // A listing failure is treated like a missing file, so the loader returns an empty
            // sheet instead of throwing.
            return null;
        }
    }

    /**
     * Scans headers left to right and returns the first column whose trimmed header contains any
     * keyword, so an earlier column containing a short keyword beats a later column with the
     * longer, more specific one.
     */
    private int findHeaderIndex(List<String> headers, String[] keywords, int fallback) {
        if (headers == null || headers.isEmpty()) {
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
        // The fallback is used only if that column exists. For example, with 8 headers an
        // attribute fallback of 10 gives -1, and getValue then returns null for every row.
        return fallback < headers.size() ? fallback : -1;
    }

    /**
     * Out-of-range and negative indexes read as null, so short rows and unmatched columns need no
     * special handling.
     */
    private Object getValue(List<Object> row, int index) {
        if (row == null || index < 0 || index >= row.size()) {
            return null;
        }
        return row.get(index);
    }

    private String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return ((String) value).trim();
        }
        // Date cells become yyyy-MM-dd text in the system time zone.
        if (value instanceof java.util.Date) {
            java.time.Instant instant = ((java.util.Date) value).toInstant();
            return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
                .format(java.time.LocalDateTime.ofInstant(instant, java.time.ZoneId.systemDefault()));
        }
        return String.valueOf(value).trim();
    }

    private double toDouble(Object value) {
        if (value == null) {
            return 0d;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // A date cell converts to its epoch milliseconds, not to 0.
        if (value instanceof java.util.Date) {
            return ((java.util.Date) value).getTime();
        }
        try {
            String text = toText(value);
            if (text.isEmpty()) {
                return 0d;
            }
            // Thousands separators are removed first, so "1,234.5" parses as 1234.5; anything else
            // unparseable gives 0.
            return Double.parseDouble(text.replace(",", ""));
        } catch (Exception e) {
            return 0d;
        }
    }

    private LocalDate toLocalDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof java.util.Date) {
            return java.time.Instant.ofEpochMilli(((java.util.Date) value).getTime())
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        }
        // A number that is a valid spreadsheet date serial is read as a date; other numbers fall
        // through to text parsing, where plain digits match no pattern and give null.
        if (value instanceof Number) {
            double numeric = ((Number) value).doubleValue();
            if (org.apache.poi.ss.usermodel.DateUtil.isValidExcelDate(numeric)) {
                java.util.Date date = org.apache.poi.ss.usermodel.DateUtil.getJavaDate(numeric);
                return java.time.Instant.ofEpochMilli(date.getTime())
                    .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            }
        }
        String text = toText(value);
        if (text.isEmpty()) {
            return null;
        }
        // Slash and dot separators become dashes, so year/month/day and year.month.day text meet
        // the same patterns.
        text = text.replace('/', '-').replace('.', '-');
        List<String> patterns = new ArrayList<>();
        patterns.add("yyyy-M-d");
        patterns.add("yyyy-MM-dd");
        patterns.add("yyyy-M-d HH:mm:ss");
        patterns.add("yyyy-MM-dd HH:mm:ss");
        patterns.add("yyyy-M-d HH:mm");
        patterns.add("yyyy-MM-dd HH:mm");
        // Patterns are tried in order; each parse must consume the whole text, so text with a time
        // part fails the date-only patterns and reaches a pattern with hours.
        for (String pattern : patterns) {
            try {
                java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern(pattern);
                if (pattern.contains("H")) {
                    return java.time.LocalDateTime.parse(text, formatter).toLocalDate();
                }
                return java.time.LocalDate.parse(text, formatter);
            } catch (java.time.format.DateTimeParseException e) {
                // try next format
            }
        }
        // Text that matches no pattern, such as one with seconds fractions or a T separator,
        // yields a null date rather than an error.
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T getCached(String key, Supplier<T> supplier) {
        CacheEntry<T> entry = (CacheEntry<T>) this.cache.get(key);
        long now = System.currentTimeMillis();
        // An entry is fresh while younger than the lifetime: stored at t, a call at t+299999 ms
        // hits the cache and a call at t+300000 ms reloads.
        if (entry != null && now - entry.timestamp < CACHE_EXPIRE_MILLIS) {
            return entry.value;
        }
        // If the supplier throws, nothing is stored and the exception reaches the caller, so the
        // next call tries again.
        T value = supplier.get();
        // The timestamp is taken before loading, so a slow load shortens the time its result stays
        // fresh.
        this.cache.put(key, new CacheEntry<T>(value, now));
        return value;
    }

    private static class CacheEntry<T> {
        private final T value;
        private final long timestamp;

        private CacheEntry(T value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }
}
