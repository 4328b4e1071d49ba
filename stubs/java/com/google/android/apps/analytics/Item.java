/* Stand-in for Google Analytics v1 (stubs/): called members only; an item of a transaction handed to GoogleAnalyticsTracker. */
package com.google.android.apps.analytics;

public final class Item {
    /**
     * Unlike the library's Item, which exposes these values through getters, this stub keeps them
     * in package-private fields, and only toString reads them, for the tracker stub's hit log.
     */
    final String orderId;
    final String itemSku;
    final double itemPrice;
    final long itemCount;
    final String itemName;
    final String itemCategory;

    private Item(Builder builder) {
        orderId = builder.mOrderId;
        itemSku = builder.mItemSku;
        itemPrice = builder.mItemPrice;
        itemCount = builder.mItemCount;
        itemName = builder.mItemName;
        itemCategory = builder.mItemCategory;
    }

    @Override
    public String toString() {
        return orderId + " sku=" + itemSku + " name=" + itemName + " category=" + itemCategory
                + " price=" + itemPrice + " quantity=" + itemCount;
    }

    public static final class Builder {
        private final String mOrderId;
        private final String mItemSku;
        private final double mItemPrice;
        private final long mItemCount;
        private String mItemName;
        private String mItemCategory;

        public Builder(String orderId, String itemSku, double itemPrice, long itemCount) {
            mOrderId = orderId;
            mItemSku = itemSku;
            mItemPrice = itemPrice;
            mItemCount = itemCount;
        }

        public Builder setItemName(String itemName) {
            mItemName = itemName;
            return this;
        }

        public Builder setItemCategory(String itemCategory) {
            mItemCategory = itemCategory;
            return this;
        }

        public Item build() {
            return new Item(this);
        }
    }
}
