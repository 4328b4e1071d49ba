/* Stand-in for Google Analytics v1 (stubs/): called members only; an e-commerce transaction handed to GoogleAnalyticsTracker. */
package com.google.android.apps.analytics;

public final class Transaction {
    final String orderId;
    final double totalCost;
    final String storeName;
    final double totalTax;
    final double shippingCost;

    private Transaction(Builder builder) {
        orderId = builder.mOrderId;
        totalCost = builder.mTotalCost;
        storeName = builder.mStoreName;
        totalTax = builder.mTotalTax;
        shippingCost = builder.mShippingCost;
    }

    @Override
    public String toString() {
        return orderId + " store=" + storeName + " total=" + totalCost + " tax=" + totalTax
                + " shipping=" + shippingCost;
    }

    public static final class Builder {
        private final String mOrderId;
        private final double mTotalCost;
        private String mStoreName;
        private double mTotalTax;
        private double mShippingCost;

        public Builder(String orderId, double totalCost) {
            mOrderId = orderId;
            mTotalCost = totalCost;
        }

        public Builder setStoreName(String storeName) {
            mStoreName = storeName;
            return this;
        }

        public Builder setTotalTax(double totalTax) {
            mTotalTax = totalTax;
            return this;
        }

        public Builder setShippingCost(double shippingCost) {
            mShippingCost = shippingCost;
            return this;
        }

        public Transaction build() {
            return new Transaction(this);
        }
    }
}
