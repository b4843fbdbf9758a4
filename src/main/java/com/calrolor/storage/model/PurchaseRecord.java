/*
 * Immutable purchase (receipt) line that the service sums by product code and by month for
 * quantities and amounts.
 */
package com.calrolor.storage.model;

import java.time.LocalDate;

public class PurchaseRecord {
    private final String productCode;
    /**
     * Can be null; the monthly comparison skips such records, while the per-SKU and overview
     * totals still include them.
     */
    private final LocalDate date;
    private final double quantity;
    private final double amount;

    public PurchaseRecord(String productCode, LocalDate date, double quantity, double amount) {
        this.productCode = productCode;
        this.date = date;
        this.quantity = quantity;
        this.amount = amount;
    }

    public String getProductCode() {
        return productCode;
    }

    public LocalDate getDate() {
        return date;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getAmount() {
        return amount;
    }
}
