package com.calrolor.storage.model;

import java.time.LocalDate;

/**
 * Immutable order line. Its quantity counts as goods shipped; date may be null, and daily and
 * monthly grouping skip such records.
 */
public class SalesRecord {
    private final String productCode;
    private final LocalDate date;
    private final double quantity;

    /**
     * Arguments are stored unchecked; a null date is kept so that grouping can skip the record
     * rather than reject it.
     */
    public SalesRecord(String productCode, LocalDate date, double quantity) {
        this.productCode = productCode;
        this.date = date;
        this.quantity = quantity;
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
}
