/*
 * Exposes inventory analytics under /api/inventory. Most GET handlers call one InventoryService
 * method and wrap its return with AjaxResult.success. The settings pair works differently: each
 * handler builds an empty success result and copies only chosen entries ("data", and on GET also
 * "defaults") from the service's map into top-level keys. A product-trend lookup delegates to
 * ProductService. Both services come in through the constructor, and the controller holds no other
 * state.
 */
package com.calrolor.storage.controller;

import com.calrolor.common.annotation.Anonymous;
import com.calrolor.common.core.domain.AjaxResult;
import com.calrolor.storage.service.InventoryService;
import com.calrolor.storage.service.ProductService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 库存相关 REST 接口。
 */
@RestController
@RequestMapping("/api/inventory")
@Anonymous
public class InventoryController {

    private final InventoryService inventoryService;
    private final ProductService productService;

    /**
     * Constructor injection: Spring supplies both service beans, and the fields stay final after
     * this.
     */
    public InventoryController(InventoryService inventoryService, ProductService productService) {
        this.inventoryService = inventoryService;
        this.productService = productService;
    }

    @GetMapping("/overview")
    public AjaxResult getOverview() {
        return AjaxResult.success(inventoryService.getOverviewData());
    }

    @GetMapping("/health-index")
    public AjaxResult getHealthIndex() {
        return AjaxResult.success(inventoryService.getHealthIndex());
    }

    @GetMapping("/fsm-states")
    public AjaxResult getFsmStates() {
        return AjaxResult.success(inventoryService.getFsmStates());
    }

    @GetMapping("/lifecycle-distribution")
    public AjaxResult getLifecycleDistribution() {
        return AjaxResult.success(inventoryService.getLifecycleDistribution());
    }

    @GetMapping("/structure")
    public AjaxResult getStructure() {
        return AjaxResult.success(inventoryService.getStructureData());
    }

    @GetMapping("/monthly-turnover")
    public AjaxResult getMonthlyTurnover() {
        return AjaxResult.success(inventoryService.getMonthlyTurnoverTable());
    }

    @GetMapping("/monthly-comparison")
    public AjaxResult getMonthlyComparison() {
        return AjaxResult.success(inventoryService.getMonthlyComparisonData());
    }

    @GetMapping("/sku-summary")
    public AjaxResult getSkuSummary() {
        return AjaxResult.success(inventoryService.getSkuSummaryTable());
    }

    @GetMapping("/spu-summary")
    public AjaxResult getSpuSummary() {
        return AjaxResult.success(inventoryService.getSpuSummaryTable());
    }

    @GetMapping("/settings")
    public AjaxResult getSettings() {
        // Builds an empty success result first, so the settings can be placed under their own
        // top-level keys instead of being wrapped as one payload.
        AjaxResult result = AjaxResult.success();
        Map<String, Object> settings = inventoryService.getSettings();
        // If the service map lacks "data" or "defaults", get yields null and null is what gets
        // put.
        result.put("data", settings.get("data"));
        result.put("defaults", settings.get("defaults"));
        return result;
    }

    @PostMapping("/settings")
    public AjaxResult updateSettings(@RequestBody(required = false) Map<String, Object> payload) {
        AjaxResult result = AjaxResult.success();
        Map<String, Object> updated = inventoryService.updateSettings(payload);
        // Only the "data" entry of the service's reply is returned; any other entries it holds are
        // dropped.
        result.put("data", updated.get("data"));
        return result;
    }

    /**
     * Gives the same service call as ProductController's /trend/{sku}, but takes sku from a
     * required query parameter. Spring rejects a request that omits it before this method runs.
     */
    @GetMapping("/product-trend")
    public AjaxResult getProductTrend(@RequestParam("sku") String sku) {
        return AjaxResult.success(productService.getProductTrend(sku));
    }
}
