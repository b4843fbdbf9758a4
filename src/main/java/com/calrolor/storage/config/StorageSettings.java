/*
 * Holds process-wide tunable weights for inventory analysis and risk scoring. Two unmodifiable
 * default maps seed two mutable concurrent maps. Readers only ever receive fresh copies of the
 * mutable maps, and updates change them one key at a time. Updates accept only keys that already
 * exist and values that convert to a number, so each key set stays fixed after class
 * initialization. Each static block runs before the field initializer that copies its map, because
 * static initialization follows textual order.
 */
package com.calrolor.storage.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局可调整的分析与风险权重配置参数。
 */
public final class StorageSettings {

    /**
     * Private constructor blocks instantiation; all state and behaviour are static.
     */
    private StorageSettings() {
    }

    /**
     * 库存分析各子指标的默认权重。
     */
    public static final Map<String, Double> DEFAULT_ANALYSIS_WEIGHTS;

    static {
        // LinkedHashMap keeps this insertion order in the default map. Two entries,
        // lifecycle_window_days and stable_window_days, hold day counts rather than fractions, yet
        // share the same Double map.
        Map<String, Double> defaults = new LinkedHashMap<>();
        defaults.put("sales_growth_weight", 0.35d);
        defaults.put("inventory_variance_weight", 0.25d);
        defaults.put("turnover_weight", 0.20d);
        defaults.put("lifecycle_window_days", 14d);
        defaults.put("state_signal_weight", 0.30d);
        defaults.put("feature_inventory_weight", 0.40d);
        defaults.put("feature_sales_weight", 0.25d);
        defaults.put("feature_purchase_weight", 0.15d);
        defaults.put("feature_net_flow_weight", 0.10d);
        defaults.put("feature_stable_gap_weight", 0.10d);
        defaults.put("state_low_weight", 0.30d);
        defaults.put("state_overstock_weight", 0.30d);
        defaults.put("state_slow_weight", 0.20d);
        defaults.put("state_spike_weight", 0.15d);
        defaults.put("state_normal_weight", 0.10d);
        defaults.put("stable_window_days", 60d);
        defaults.put("forecast_drift_weight", 0.15d);
        DEFAULT_ANALYSIS_WEIGHTS = Collections.unmodifiableMap(defaults);
    }

    /**
     * ConcurrentHashMap lets updates and reads run from different threads without external
     * locking. Its iteration order does not follow the defaults' insertion order, so copies taken
     * from it are not ordered like DEFAULT_ANALYSIS_WEIGHTS.
     */
    private static final Map<String, Double> ANALYSIS_WEIGHTS = new ConcurrentHashMap<>(DEFAULT_ANALYSIS_WEIGHTS);

    /**
     * 风险预警评分的默认权重配置。
     */
    public static final Map<String, Double> DEFAULT_RISK_WEIGHTS;

    static {
        Map<String, Double> defaults = new LinkedHashMap<>();
        defaults.put("coverageWeight", 40d);
        defaults.put("turnoverWeight", 30d);
        defaults.put("trendWeight", 20d);
        defaults.put("capitalWeight", 10d);
        DEFAULT_RISK_WEIGHTS = Collections.unmodifiableMap(defaults);
    }

    private static final Map<String, Double> RISK_WEIGHTS = new ConcurrentHashMap<>(DEFAULT_RISK_WEIGHTS);

    /**
     * Unmodifiable list of three fixed windows; neither update method can change it.
     */
    public static final List<Integer> TURNOVER_WINDOWS = Collections.unmodifiableList(
            Arrays.asList(7, 14, 30));

    /**
     * Returns a new LinkedHashMap each call, so callers can change the copy without touching
     * shared state. Its order is whatever the concurrent map iterates.
     */
    public static Map<String, Double> getAnalysisWeights() {
        return new LinkedHashMap<>(ANALYSIS_WEIGHTS);
    }

    public static Map<String, Double> getRiskWeights() {
        return new LinkedHashMap<>(RISK_WEIGHTS);
    }

    public static void updateAnalysisWeights(Map<String, Object> payload) {
        if (payload == null) {
            return;
        }
        payload.forEach((key, value) -> {
            if (!ANALYSIS_WEIGHTS.containsKey(key)) {
                return;
            }
            Double numeric = toDouble(value);
            if (numeric != null) {
                ANALYSIS_WEIGHTS.put(key, numeric);
            }
        });
    }

    /**
     * Same rules as updateAnalysisWeights, applied to the four risk keys. For example,
     * {"coverageWeight":50} replaces 40 with 50 and leaves the other three weights as they were.
     */
    public static void updateRiskWeights(Map<String, Object> payload) {
        if (payload == null) {
            return;
        }
        payload.forEach((key, value) -> {
            if (!RISK_WEIGHTS.containsKey(key)) {
                return;
            }
            Double numeric = toDouble(value);
            if (numeric != null) {
                RISK_WEIGHTS.put(key, numeric);
            }
        });
    }

    /**
     * Numbers convert through doubleValue. Strings are trimmed and then parsed, so " 12.5 " gives
     * 12.5. Double.parseDouble also accepts forms such as "NaN" and "Infinity". Null, other types
     * and unparseable text all give null, which the callers treat as "skip this key".
     */
    private static Double toDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
