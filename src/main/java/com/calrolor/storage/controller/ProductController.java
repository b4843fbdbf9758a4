/*
 * Serves product analytics under /api/product. Each handler passes one path or query value to
 * ProductService and wraps the return with AjaxResult.success. productId segments are bound to
 * int, so a non-numeric segment fails conversion before any service call.
 */
package com.calrolor.storage.controller;

import com.calrolor.common.annotation.Anonymous;
import com.calrolor.common.core.domain.AjaxResult;
import com.calrolor.storage.service.ProductService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 产品分析相关接口。
 */
@RestController
@RequestMapping("/api/product")
@Anonymous
public class ProductController {

    private final ProductService productService;

    public ProductController(ProductService productService) {
        this.productService = productService;
    }

    /**
     * Spring matches the literal "/list" ahead of the "/{productId}" pattern, so this path never
     * reaches getProductDetail.
     */
    @GetMapping("/list")
    public AjaxResult getProductList() {
        return AjaxResult.success(productService.getProductList());
    }

    @GetMapping("/trend/{sku}")
    public AjaxResult getProductTrend(@PathVariable("sku") String sku) {
        return AjaxResult.success(productService.getProductTrend(sku));
    }

    /**
     * A non-numeric id, such as "abc", fails int conversion and the service is never invoked.
     */
    @GetMapping("/{productId}")
    public AjaxResult getProductDetail(@PathVariable("productId") int productId) {
        return AjaxResult.success(productService.getProductDetail(productId));
    }

    @GetMapping("/{productId}/metrics")
    public AjaxResult getProductMetrics(@PathVariable("productId") int productId) {
        return AjaxResult.success(productService.getProductMetrics(productId));
    }

    /**
     * range is optional. When it is omitted, the service receives null and picks its own
     * behaviour.
     */
    @GetMapping("/{productId}/growth-trend")
    public AjaxResult getGrowthTrend(@PathVariable("productId") int productId,
                                     @RequestParam(value = "range", required = false) String range) {
        return AjaxResult.success(productService.getGrowthTrend(productId, range));
    }

    @GetMapping("/{productId}/lifecycle")
    public AjaxResult getLifecycleStages(@PathVariable("productId") int productId) {
        return AjaxResult.success(productService.getLifecycleStages(productId));
    }

    @GetMapping("/{productId}/fsm-state")
    public AjaxResult getFsmState(@PathVariable("productId") int productId) {
        return AjaxResult.success(productService.getFsmState(productId));
    }

    /**
     * The path segment is "forecast", but it maps to getForecastData.
     */
    @GetMapping("/{productId}/forecast")
    public AjaxResult getForecast(@PathVariable("productId") int productId) {
        return AjaxResult.success(productService.getForecastData(productId));
    }
}
