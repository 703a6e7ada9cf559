/*
 * Purchase progress recorded per SKU; only acknowledged purchases count as owned.
 */
package com.zenvalin.iab;

public enum SkuState {
    SKU_STATE_UNPURCHASED,
    SKU_STATE_PENDING,
    SKU_STATE_PURCHASED,
    SKU_STATE_PURCHASED_AND_ACKNOWLEDGED,
}
