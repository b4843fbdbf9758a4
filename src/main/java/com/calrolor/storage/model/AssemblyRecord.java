package com.calrolor.storage.model;

import java.time.LocalDate;

/**
 * Immutable assembly output line. Its quantity adds to stock beside receipts; date may be null,
 * and trend slicing keeps such records in every slice.
 */
public class AssemblyRecord {
    private final String productCode;
    private final LocalDate date;
    private final double quantity;

    /**
     * Arguments are stored unchecked; a null code or date and any quantity, zero or negative, pass
     * through as given.
     */
    public AssemblyRecord(String productCode, LocalDate date, double quantity) {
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
