/*
 * Each known SKU gets its own purchase and price LiveData when the single instance is first built;
 * refreshing or launching a flow posts false to every purchase entry, while prices and new
 * purchases never get a value.
 */
package com.veltaza.passbook.inapp;

// Stand-in for the Play billing data source: no store here, so every known product answers unpaid,
// no price is known and a billing flow ends without a purchase.

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingDataSource {

    private static BillingDataSource instance;

    private final Map<String, MutableLiveData<Boolean>> purchased = new HashMap<>();
    private final Map<String, MutableLiveData<String>> prices = new HashMap<>();
    private final MutableLiveData<List<String>> newPurchases = new MutableLiveData<>();

    private BillingDataSource(String[] knownInappSkus, String[] knownSubscriptionSkus) {
        for (String[] skus : new String[][] { knownInappSkus, knownSubscriptionSkus }) {
            for (String sku : skus) {
                purchased.put(sku, new MutableLiveData<>());
                prices.put(sku, new MutableLiveData<>());
            }
        }
    }

    public static synchronized BillingDataSource getInstance(Application application, String[] knownInappSkus,
                                                             String[] knownSubscriptionSkus, String[] autoConsumeSkus) {
        if (instance == null) instance = new BillingDataSource(knownInappSkus, knownSubscriptionSkus);
        return instance;
    }

    public LiveData<List<String>> observeNewPurchases() {
        return newPurchases;
    }

    public LiveData<Boolean> isPurchased(String sku) {
        return purchased.get(sku);
    }

    public LiveData<String> getSkuPrice(String sku) {
        return prices.get(sku);
    }

    public void refreshPurchasesAsync() {
        postUnpaid();
    }

    public void launchBillingFlow(Activity activity, String sku) {
        Log.d("BillingDataSource", "No store here: " + sku + " not bought");
        postUnpaid();
    }

    private void postUnpaid() {
        for (MutableLiveData<Boolean> bought : purchased.values()) bought.postValue(false);
    }
}
