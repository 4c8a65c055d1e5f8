// Stand-in for Google Play Billing: talks to no Google service and answers as Play does for a
// player who has bought nothing.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList;
    String obfuscatedAccountId;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            params.productDetailsParamsList = list;
            return this;
        }
        public Builder setObfuscatedAccountId(String id) { params.obfuscatedAccountId = id; return this; }
        /**
         * Returns the params unchecked, whereas Play Billing's build() throws when no product
         * details were set.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails details) { params.productDetails = details; return this; }
            public Builder setOfferToken(String token) { params.offerToken = token; return this; }
            public ProductDetailsParams build() { return params; }
        }
    }
}
