/*
 * Holds process-wide static state for the UI: the loaded categories, the selected category and
 * item, search results, the profile, a lazily created logger and a cached show-password setting.
 * It also decides whether ads may appear, combining locale country, API level and purchase state.
 * Only the password setting is written to the settings preferences.
 */
package com.veltaza.passbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.veltaza.passbook.inapp.Purchaser;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;
import com.veltaza.passbook.objects.Profile;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class data {
    public static ArrayList<Category> categories;
    public static ArrayList<Category> categoriesOfSearchItems;
    public static Category category;
    public static Category categoryForAdding;

    public static Item item;
    public static Profile profile;

    public static ArrayList<Item> searchItems;
    public static boolean showPersonalDataConsentRequired;

    public static Logger sharedLogger;

    public static Logger getLogger(Context context){
        // Created on the first call that has a non-null context; a call with null before that
        // returns null.
        if(sharedLogger == null && context != null){
            sharedLogger = Log4jHelper.getLogger(context,"Default");
        }
        return sharedLogger;
    }

    private static boolean allowShowAds(Context context){
        String countryCode = Locale.getDefault().getCountry();

        if (countryCode.equals("RU")){
            return false;
        }
        if (countryCode.equals("UA")){
            return false;
        }

        // Devices on API level 28 are excluded before purchases are consulted.
        if (Build.VERSION.SDK_INT == 28){
            return false;
        }

        // Ads stay allowed only while no purchase is recorded and no video has been marked shown.
        boolean result = !Purchaser.isAnyPurchaseBought(context.getApplicationContext()) && !Purchaser.isVideoShowed(context);

         return result;
    }

    public static boolean allowShowAdsOnListData(Context context){
        // Both placement checks first require the shared rule, then apply their own country test.
        if(!allowShowAds(context)){
            return false;
        }

        String countryCode = Locale.getDefault().getCountry();

        if (countryCode.equals("RU")){
            return  false;
        }

        return true;
    }

    public static boolean allowShowAdsOnSettings(Context context){
        if(!allowShowAds(context)){
            return false;
        }

        String countryCode = Locale.getDefault().getCountry();

        if (countryCode.equals("RU")){
            return  true;
        }

        return false;
    }

    // 0 - not loaded from settings yet, 1 - show, any other value - hide
    private static int isShowPassword = 0;
    public static boolean showPassword(Context context){
        // Reads preferences only while the cache is 0, and a missing key defaults to shown. After
        // that, the cached value is returned until setShowPassword replaces it.
        if(isShowPassword == 0){
            SharedPreferences sp = context.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            if(sp.getBoolean("showPassword", true)){
                isShowPassword = 1;
            }
            else {
                isShowPassword = 2;
            }
        }

        return isShowPassword == 1 ? true : false;
    }

    public static void setShowPassword(Context context, boolean isShow){
        if(isShow){
            isShowPassword = 1;
        }
        else {
            // Any value other than 1 means hidden, so 3 here and 2 from loading both read as
            // false.
            isShowPassword = 3;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean("showPassword", isShow);
        editor.commit();
    }

    public static ArrayList<Item> getCurrentItems(){
        // A selected category takes priority; with none selected the search results are returned,
        // which may be null.
        if(category != null){
            return category.items;
        }

        return data.searchItems;
    }

    public static boolean admobAdWasInitialized;

    public static boolean allowUseAdmob(Context context){
        return false;
    }
}
