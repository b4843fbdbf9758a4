/*
 * Immutable holder for one product catalogue entry, set once through the constructor and read
 * through getters. The service keys these by product code to look up attribute and SPU name, and
 * uses the category to decide which codes count as finished.
 */
package com.calrolor.storage.model;

public class ProductInfo {
    private final String productCode;
    private final String productName;
    private final String category;
    private final String attribute;
    private final String spuName;
    /**
     * Boxed Double, so the constructor accepts null here, unlike the primitive quantities in
     * PurchaseRecord.
     */
    private final Double price;

    public ProductInfo(String productCode, String productName, String category, String attribute, String spuName, Double price) {
        this.productCode = productCode;
        this.productName = productName;
        this.category = category;
        this.attribute = attribute;
        this.spuName = spuName;
        this.price = price;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getProductName() {
        return productName;
    }

    public String getCategory() {
        return category;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getSpuName() {
        return spuName;
    }

    public Double getPrice() {
        return price;
    }
}
