package com.veltaza.passbook.inapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veltaza.passbook.R;

import java.util.Calendar;
import java.util.Date;

/**
 * <h2>This class contains all purchase related functions for Purchase Library</h2>
 * <h3>Usage of the class:</h3>
 * <ol>
 * <li>Initialize Purchaser in an Application class: onCreate. Purchaser.launchApp(this). Optional: Set the listener.</li>
 * <li>Check status (Purchaser.getStatus) and wait before functions are available.</li>
 * <li>If you want to set the listener manually, call Purchaser.setPurchaseListener(new PurchaserListener() {})
 * for this class to give you Context to save price and bought status.</li>
 * <li>Purchaser.isAnyPurchaseBought() - true if any IAB purchase was bought</li>
 * <li>Purchaser.isPurchaseBought() - true if purchase was bought</li>
 * <li>Purchaser.priceForPurchase() - price of the purchase, like '$2.99'</li>
 * <li>Purchaser.buy() - call to start purchase process</li>
 * <li>Purchaser.setVideoWasShowed() - starts or clears a one month ad-free period</li>
 * <li>Purchaser.isVideoShowed() - true if there's an ad-free period</li>
 * </ol>
 */
public class Purchaser {

    // Status values returned by getStatus()
    public final static int STATUS_DONE = 0;
    public final static int STATUS_LOADING = 1;
    public final static int STATUS_PURCHASING = 2;

    // Product ids
    final static String SKU_PURCHASE_1 = "p1";
    final static String SKU_PURCHASE_2 = "p2";
    final static String SKU_PURCHASE_3 = "p3";
    final static String SKU_PURCHASE_4 = "p4";
    final static String SKU_PURCHASE_5 = "p5";

    /**
     * May be replaced by the listener's context in setPurchaseListener().
     */
    static Context appContext;
    static PurchaserListener plistener;

    static BillingDataSource billingDataSource;
    /**
     * Starts as loading until the first observer reports.
     */
    static int status = STATUS_LOADING;
    static boolean initialized=false;
    static boolean loaded=false;

    // Get an actual status of Purchaser
    public static int getStatus() { return status; }

    // p1
    static String purchase_price_1;
    static boolean purchase_bought_1 = false;

    // p2
    static String purchase_price_2;
    static boolean purchase_bought_2 = false;

    // p3
    static String purchase_price_3;
    static boolean purchase_bought_3 = false;

    // p4
    static String purchase_price_4;
    static boolean purchase_bought_4 = false;

    // p5
    static String purchase_price_5;
    static boolean purchase_bought_5 = false;

    static long dateAdsFreePeriodBegin=0L;
    static long dateAdsFreePeriodEnd=0L;

    /**
     * Initializes Purchaser. Call it from the Application class.
     * @param app link to Application instance
     */
    public static void launchApp(Application app) {
        // Repeated calls return here, so the observers below are registered only once per process.
        if (initialized) return;
        initialized = true;
        // Initializing Purchaser and loading cached values

        appContext = app.getApplicationContext();

        billingDataSource = BillingDataSource.getInstance(app,
                new String[] { SKU_PURCHASE_1, SKU_PURCHASE_2, SKU_PURCHASE_3, SKU_PURCHASE_4, SKU_PURCHASE_5 },
                new String[] {},
                new String[] {});

        // All cached flags, prices and the ad-free period live in the "pss" preferences file.
        SharedPreferences sp = appContext.getSharedPreferences("pss", Context.MODE_PRIVATE);
        purchase_bought_1 = sp.getBoolean("pb1", false);
        purchase_bought_2 = sp.getBoolean("pb2", false);
        purchase_bought_3 = sp.getBoolean("pb3", false);
        purchase_bought_4 = sp.getBoolean("pb4", false);
        purchase_bought_5 = sp.getBoolean("pb5", false);

        // When nothing is cached yet, the price comes from the string resources.
        purchase_price_1 = sp.getString("pc1", defaultPrice(appContext, 1));
        purchase_price_2 = sp.getString("pc2", defaultPrice(appContext, 2));
        purchase_price_3 = sp.getString("pc3", defaultPrice(appContext, 3));
        purchase_price_4 = sp.getString("pc4", defaultPrice(appContext, 4));
        purchase_price_5 = sp.getString("pc5", defaultPrice(appContext, 5));

        // Times are in milliseconds since the epoch. 0 means no ad-free period.
        dateAdsFreePeriodBegin = sp.getLong("dafpb", 0L);
        dateAdsFreePeriodEnd = sp.getLong("dafpe",0L);

        // Set listener to all new purchases
        billingDataSource.observeNewPurchases().observeForever(purchases -> {
            // Unknown ids are skipped. Flags are only ever set to true here, never cleared.
            for (String purchase : purchases) {
                Context context = appContext;
                if (plistener!=null) context = plistener.onPurchaserContext();
                if (purchase.equals(SKU_PURCHASE_1)) {
                    Log.d("purchaser","Purchase 1 bought. Congratulating user.");
                    purchase_bought_1 = true;
                    savePurchaseFlagIsPurchased(context, 1, purchase_bought_1);
                } else if (purchase.equals(SKU_PURCHASE_2)) {
                    Log.d("purchaser","Purchase 2 bought. Congratulating user.");
                    purchase_bought_2 = true;
                    savePurchaseFlagIsPurchased(context, 2, purchase_bought_2);
                } else if (purchase.equals(SKU_PURCHASE_3)) {
                    Log.d("purchaser","Purchase 3 bought. Congratulating user.");
                    purchase_bought_3 = true;
                    savePurchaseFlagIsPurchased(context, 3, purchase_bought_3);
                } else if (purchase.equals(SKU_PURCHASE_4)) {
                    Log.d("purchaser","Purchase 4 bought. Congratulating user.");
                    purchase_bought_4 = true;
                    savePurchaseFlagIsPurchased(context, 4, purchase_bought_4);
                } else if (purchase.equals(SKU_PURCHASE_5)) {
                    Log.d("purchaser","Purchase 5 bought. Congratulating user.");
                    purchase_bought_5 = true;
                    savePurchaseFlagIsPurchased(context, 5, purchase_bought_5);
                }
            }
            // Reached after every batch, even an empty one or one with only unknown ids.
            Purchaser.status = STATUS_DONE;
            if (plistener!=null) plistener.onPurchaserUpdateUI();
        });

        // Loading initial data and updating the library
        if (sp.getBoolean("pfl", true)) {
            load(appContext);
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean("pfl", false);
            // commit() writes synchronously, so the flag is stored before the refresh starts.
            e.commit();

            // Set after load() so that an observer firing while load() registers cannot leave the
            // status at STATUS_DONE before this refresh is answered.
            Purchaser.status = STATUS_LOADING;
            billingDataSource.refreshPurchasesAsync();
        }
    }

    /**
     * <h2>Sets the listener for Purchaser</h2>
     * If the data wasn't loaded yet, it is loaded with the listener's Context.
     * A non-null listener also triggers a refresh of purchases.
     * @param listener PurchaserListener to work with the class
     */
    public static void setPurchaseListener(PurchaserListener listener) {
        // launchApp() must run first, because billingDataSource is still null until then.
        plistener = listener;
        if (plistener!=null) {

            // The loaded flag keeps load() from registering a second set of observers. A second
            // set would save and notify twice per update.
            if (!loaded) {
                // Load observers keep the context given here for all their saves. The new-purchase
                // observer reads appContext on each call, so it also uses this context when the
                // listener is gone.
                appContext = plistener.onPurchaserContext();
                load(appContext);
            }
            // Every non-null listener starts a refresh, even when the data is already loaded.
            Purchaser.status = STATUS_LOADING;
            billingDataSource.refreshPurchasesAsync();
        }
    }

    // Downloading initial data
    private static void load(Context context) {
        // Set before the observers are registered. load() itself does not check it, so callers
        // must.
        loaded = true;

        // Each observer reports on its own. Any one of them sets STATUS_DONE, so the status can be
        // done before all five flags and prices have arrived.
        billingDataSource.isPurchased(SKU_PURCHASE_1).observeForever(bought -> {
            purchase_bought_1 = bought;
            savePurchaseFlagIsPurchased(context, 1, purchase_bought_1);
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.isPurchased(SKU_PURCHASE_2).observeForever(bought -> {
            purchase_bought_2 = bought;
            savePurchaseFlagIsPurchased(context, 2, purchase_bought_2);
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.isPurchased(SKU_PURCHASE_3).observeForever(bought -> {
            purchase_bought_3 = bought;
            savePurchaseFlagIsPurchased(context, 3, purchase_bought_3);
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.isPurchased(SKU_PURCHASE_4).observeForever(bought -> {
            purchase_bought_4 = bought;
            savePurchaseFlagIsPurchased(context, 4, purchase_bought_4);
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.isPurchased(SKU_PURCHASE_5).observeForever(bought -> {
            purchase_bought_5 = bought;
            savePurchaseFlagIsPurchased(context, 5, purchase_bought_5);
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });

        billingDataSource.getSkuPrice(SKU_PURCHASE_1).observeForever(pricing -> {
            purchase_price_1 = pricing;
            savePurchasePrice(context, 1, purchase_price_1); // save after getting from BillingClient
            Purchaser.status = STATUS_DONE;
            Log.d("Purchaser","status_done - got price (1)");
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.getSkuPrice(SKU_PURCHASE_2).observeForever(pricing -> {
            purchase_price_2 = pricing;
            savePurchasePrice(context, 2, purchase_price_2); // save after getting from BillingClient
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.getSkuPrice(SKU_PURCHASE_3).observeForever(pricing -> {
            purchase_price_3 = pricing;
            savePurchasePrice(context, 3, purchase_price_3); // save after getting from BillingClient
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.getSkuPrice(SKU_PURCHASE_4).observeForever(pricing -> {
            purchase_price_4 = pricing;
            savePurchasePrice(context, 4, purchase_price_4); // save after getting from BillingClient
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });
        billingDataSource.getSkuPrice(SKU_PURCHASE_5).observeForever(pricing -> {
            purchase_price_5 = pricing;
            savePurchasePrice(context, 5, purchase_price_5); // save after getting from BillingClient
            Purchaser.status = STATUS_DONE;
            if (plistener != null) plistener.onPurchaserUpdateUI();
        });

    }


    /* Public functions */

    /**
     * Use this function to check if at least one purchase is bought
     * @return true if any purchase is bought
     */
    public static boolean isAnyPurchaseBought(Context context) {
        if (purchase_bought_1) return true;
        if (purchase_bought_2) return true;
        if (purchase_bought_3) return true;
        if (purchase_bought_4) return true;
        if (purchase_bought_5) return true;
        return false;
    }

    /**
     * Get if there's a period without ads
     * VIDEO rewarded ad makes 1 month ad-free
     * @param context Context to save changes
     * @return TRUE if true. Otherwise false
     */
    public static boolean isVideoShowed(Context context) {

        // Checking on current time and the time ad-free time was set
        long currentTime = new Date().getTime();
        // A clock earlier than the period start clears the period. The end then becomes 0, so the
        // checks below return false.
        if (currentTime<dateAdsFreePeriodBegin) setVideoWasShowed(context, false);
        if (currentTime<dateAdsFreePeriodEnd) return true;
        // After the end the stored period is cleared, so later calls skip the write. An end of 0
        // means no period. When the current time equals the end, false is returned without
        // clearing.
        if (currentTime>dateAdsFreePeriodEnd && dateAdsFreePeriodEnd!=0L) setVideoWasShowed(context, false);
        return false;
    }

    /**
     * Rewarded videos are not supported
     * @return always false
     */
    public static boolean isVideoSupported(Context context) {
        return false;
    }

    /**
     * Use this function to check whether any of the purchases 3, 4 or 5 is bought
     * @return true if one of them is bought, otherwise false
     */
    public static boolean isAnyCatPurchaseBought(Context context) {
        // Purchases 1 and 2 are not counted here.
        if (purchase_bought_3) return true;
        if (purchase_bought_4) return true;
        if (purchase_bought_5) return true;
        return false;
    }

    /**
     * @param number order number from 1 to 5
     * @return return true if purchase is bought, otherwise false
     */
    public static boolean isPurchaseBought(int number) {
        switch (number) {
            case 1: return purchase_bought_1;
            case 2: return purchase_bought_2;
            case 3: return purchase_bought_3;
            case 4: return purchase_bought_4;
            case 5: return purchase_bought_5;
        }
        // Any number outside 1 to 5 counts as not bought.
        return false;
    }

    /**
     * @param number order number from 1 to 5
     * @return Formatted price for the purchase
     */
    public static String priceForPurchase(int number) {
        switch (number) {
            case 1: return purchase_price_1;
            case 2: return purchase_price_2;
            case 3: return purchase_price_3;
            case 4: return purchase_price_4;
            case 5: return purchase_price_5;
        }
        // Any number outside 1 to 5 gets an empty price.
        return "";
    }

    /**
     * To start buying process call this method as doing of inapp purchase
     * @param activity link to Activity a call is made from
     * @param number order number from 1 to 5
     */
    public static void buy(Activity activity, int number) {
        String id = skuByNumber(number);
        // An order number outside 1 to 5 does nothing and leaves the status unchanged.
        if (id == null) return;
        // Stays so until an observer sets STATUS_DONE.
        status = STATUS_PURCHASING;
        billingDataSource.launchBillingFlow(activity, id);
    }

    /**
     * If true, this will set the date time to now. Remaining right for 1 month since right now.
     * Otherwise it'll clear the period.
     * @param context Context to save changes
     * @param value Ad-free period started or not
     */
    public static void setVideoWasShowed(Context context, boolean value) {

        if (value) {
            Date d = new Date();
            dateAdsFreePeriodBegin = d.getTime();
            // Adding 1 month
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            c.add(Calendar.MONTH, 1);
            dateAdsFreePeriodEnd = c.getTime().getTime();
        } else {
            dateAdsFreePeriodBegin = 0L;
            dateAdsFreePeriodEnd = 0L;
        }

        SharedPreferences sp = context.getSharedPreferences("pss", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putLong("dafpb", dateAdsFreePeriodBegin);
        e.putLong("dafpe", dateAdsFreePeriodEnd);
        // Written synchronously, unlike the price and flag saves, which use apply().
        e.commit();
    }


    /* Private functions */

    // Save price to local cache
    private static void savePurchasePrice(Context context, int number, String price) {
        String toSave = price;
        if (price==null || price.length()==0) toSave = priceForPurchase(number);
        SharedPreferences appPreferences = context.getSharedPreferences("pss", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPreferences.edit();
        // The key is "pc" plus the order number. It must match the keys read in launchApp(), e.g.
        // 3 gives "pc3".
        editor.putString("pc" + number, toSave);
        editor.apply();
    }

    // Save to local cache
    private static void savePurchaseFlagIsPurchased(Context context, int number, boolean bought) {
        SharedPreferences appPreferences = context.getSharedPreferences("pss", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPreferences.edit();
        // The key is "pb" plus the order number. It must match the keys read in launchApp(), e.g.
        // 2 gives "pb2".
        editor.putBoolean("pb" + number, bought);
        editor.apply();
    }

    // Default price value for purchase
    private static String defaultPrice(Context context, int number) {
        switch (number) {
            case 1: return context.getString(R.string.price_inapp_1);
            case 2: return context.getString(R.string.price_inapp_2);
            case 3: return context.getString(R.string.price_inapp_3);
            case 4: return context.getString(R.string.price_inapp_4);
            case 5: return context.getString(R.string.price_inapp_5);
        }
        // Order numbers outside 1 to 5 have no default price.
        return "";
    }

    // Product id for an order number from 1 to 5
    private static String skuByNumber(int number) {
        switch (number) {
            case 1: return SKU_PURCHASE_1;
            case 2: return SKU_PURCHASE_2;
            case 3: return SKU_PURCHASE_3;
            case 4: return SKU_PURCHASE_4;
            case 5: return SKU_PURCHASE_5;
        }
        // Null tells buy() to do nothing.
        return null;
    }

}
