/*
 * Opens PurchaseView from Login's menu with nothing bought and checks the shown prices and a buy
 * that ends unpaid. Then checks ListData's ad area once the ad load has failed. Both tests rely on
 * forgetStarted or newProfile state from AppTest to find the activity that was started.
 */
package com.veltaza.passbook;

import static com.veltaza.passbook.ExportAndPasswordTest.clickMenu;
import static com.veltaza.passbook.ExportAndPasswordTest.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.veltaza.passbook.activities.ListData;
import com.veltaza.passbook.activities.Login;
import com.veltaza.passbook.activities.PurchaseView;
import com.veltaza.passbook.inapp.Purchaser;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The purchase screen on the billing stand-in, and ListData's ads on the ad stand-ins. */
public class PurchaseAndAdsTest extends AppTest {

    @Test
    public void purchaseScreenShowsDefaultPricesAndABuyEndsUnpaid() {
        Login login = newProfile("pw", "").get();
        forgetStarted(login);
        login.findViewById(R.id.b_login_more).performClick();
        // With no product paid, row 3 opens PurchaseView and not the export.
        clickMenu(3);
        PurchaseView pv = startNext(login, PurchaseView.class).get();
        // After the queued billing work runs, each price still shows its string resource.
        idle();
        int[] prices = {R.id.purchase_price_1_tv, R.id.purchase_price_2_tv, R.id.purchase_price_3_tv,
                R.id.purchase_price_4_tv, R.id.purchase_price_5_tv};
        int[] defaults = {R.string.price_inapp_1, R.string.price_inapp_2, R.string.price_inapp_3,
                R.string.price_inapp_4, R.string.price_inapp_5};
        for (int i = 0; i < 5; i++) {
            TextView price = pv.findViewById(prices[i]);
            assertEquals(View.VISIBLE, price.getVisibility());
            assertEquals(app.getString(defaults[i]), price.getText().toString());
        }

        // The click sets STATUS_PURCHASING at once; only idle brings STATUS_DONE.
        pv.findViewById(R.id.purchase_rl_3).performClick();
        assertEquals(Purchaser.STATUS_PURCHASING, Purchaser.getStatus());
        idle();
        assertEquals(Purchaser.STATUS_DONE, Purchaser.getStatus());
        // The buy ends with product 3 unpaid, the waiting overlay hidden, and the list and price
        // shown again.
        assertFalse(Purchaser.isPurchaseBought(3));
        assertEquals(View.INVISIBLE, pv.findViewById(R.id.purchase_wait_rl).getVisibility());
        assertEquals(View.VISIBLE, pv.findViewById(R.id.purchase_sv).getVisibility());
        assertEquals(View.VISIBLE, pv.findViewById(R.id.purchase_price_3_tv).getVisibility());
    }

    /** data.allowShowAdsOnListData allows ads outside RU and UA, so the locale is fixed to en-US. */
    @Test
    @Config(qualifiers = "en-rUS")
    public void listDataShowsTheFallbackAfterTheFailedAdLoad() {
        ListData list = logIn(newProfile("pw", "").get(), "pw").get();
        idle();
        assertEquals(View.GONE, list.findViewById(R.id.yandexAdView).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.adView).getVisibility());
        View ads = list.findViewById(R.id.rl_for_ads);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The ad strip is 50 dp high, converted to pixels with the screen density and truncated by
        // the int cast.
        assertEquals((int) (50 * app.getResources().getDisplayMetrics().density), ads.getLayoutParams().height);
    }
}
