package com.veltaza.passbook.inapp;

import android.content.Context;

/**
 * Gives Purchaser a UI callback and the Context used for saving.
 */
public interface PurchaserListener {

    // Updating UI like loading screen or "please wait"
    void onPurchaserUpdateUI();

    // Get Context to save to preferences
    Context onPurchaserContext();
}
