/*
 * Exposes risk-warning endpoints under /api/risk: statistics, a paged and filtered list, a trend,
 * create/read/update/delete on warning rules, optimization feedback, and risk-weight settings.
 * Every handler delegates to RiskService. Most wrap the service result with AjaxResult.success.
 * Delete returns a bare success, and the settings pair lifts selected map entries into top-level
 * response keys.
 */
package com.calrolor.storage.controller;

import com.calrolor.common.annotation.Anonymous;
import com.calrolor.common.core.domain.AjaxResult;
import com.calrolor.storage.service.RiskService;

import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 风险预警模块接口。
 */
@RestController
@RequestMapping("/api/risk")
@Anonymous
public class RiskController {

    private final RiskService riskService;

    public RiskController(RiskService riskService) {
        this.riskService = riskService;
    }

    @GetMapping("/statistics")
    public AjaxResult getRiskStatistics() {
        return AjaxResult.success(riskService.getRiskStatistics());
    }

    /**
     * page and pageSize fall back to 1 and 10 when absent. Supplied values pass to the service
     * unchanged, with no range check here. riskLevel and riskType arrive as null when omitted.
     */
    @GetMapping("/list")
    public AjaxResult getRiskList(@RequestParam(value = "page", defaultValue = "1") int page,
                                  @RequestParam(value = "pageSize", defaultValue = "10") int pageSize,
                                  @RequestParam(value = "riskLevel", required = false) String riskLevel,
                                  @RequestParam(value = "riskType", required = false) String riskType) {
        return AjaxResult.success(riskService.getRiskList(page, pageSize, riskLevel, riskType));
    }

    @GetMapping("/trend")
    public AjaxResult getRiskTrend() {
        return AjaxResult.success(riskService.getRiskTrend());
    }

    @GetMapping("/rules")
    public AjaxResult getWarningRules() {
        return AjaxResult.success(riskService.getWarningRules());
    }

    /**
     * The body is optional, so an empty request hands the service a null payload.
     */
    @PostMapping("/rules")
    public AjaxResult createWarningRule(@RequestBody(required = false) Map<String, Object> payload) {
        return AjaxResult.success(riskService.createWarningRule(payload));
    }

    /**
     * ruleId must parse as int. The payload may be null when no body is sent.
     */
    @PutMapping("/rules/{ruleId}")
    public AjaxResult updateWarningRule(@PathVariable("ruleId") int ruleId,
                                        @RequestBody(required = false) Map<String, Object> payload) {
        return AjaxResult.success(riskService.updateWarningRule(ruleId, payload));
    }

    /**
     * Nothing comes back from the delete call. The response is success whenever it returns without
     * throwing.
     */
    @DeleteMapping("/rules/{ruleId}")
    public AjaxResult deleteWarningRule(@PathVariable("ruleId") int ruleId) {
        riskService.deleteWarningRule(ruleId);
        return AjaxResult.success();
    }

    @GetMapping("/feedback")
    public AjaxResult getOptimizationFeedback() {
        // Wraps the service's feedback result unchanged.
        return AjaxResult.success(riskService.getOptimizationFeedback());
    }

    @GetMapping("/settings")
    public AjaxResult getRiskSettings() {
        // Same shape as the inventory settings endpoint: top-level "data" and "defaults" copied
        // from the service map. A missing key yields null.
        AjaxResult result = AjaxResult.success();
        Map<String, Object> settings = riskService.getRiskSettings();
        result.put("data", settings.get("data"));
        result.put("defaults", settings.get("defaults"));
        return result;
    }

    @PostMapping("/settings")
    public AjaxResult updateRiskSettings(@RequestBody(required = false) Map<String, Object> payload) {
        // Returns only the "data" entry of the updated settings. A null payload is passed straight
        // through because the body is optional.
        AjaxResult result = AjaxResult.success();
        Map<String, Object> updated = riskService.updateRiskSettings(payload);
        result.put("data", updated.get("data"));
        return result;
    }
}
