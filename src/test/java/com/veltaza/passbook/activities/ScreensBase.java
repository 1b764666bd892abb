package com.veltaza.passbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaza.passbook.AppTest;
import com.veltaza.passbook.CryptoAesMaster;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.R;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;

import java.util.Date;

import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the list and editor tests: a logged-in ListData, items put in as the editors do, views read as shown. */
abstract class ScreensBase extends AppTest {
    static final String PASS = "master1";

    /** First start with PASS, then log in: the list of the seeded categories. */
    ListData open() {
        return logIn(newProfile(PASS, "hint").get(), PASS).get();
    }

    /** Logs in and opens the named category. */
    ListData open(String category) {
        ListData ld = open();
        clickRow(cats(ld), data.categories.indexOf(cat(category)));
        return ld;
    }

    static Category cat(String name) {
        for (Category c : data.categories) if (c.name.equals(name)) return c;
        return null;
    }

    /** Adds an item as EditItemPro does on "done". */
    Item item(Category c, String name, String login, String descr, String password, long modified) {
        Item i = new Item(0, name, login, descr, CryptoAesMaster.encrypt(app, password, data.profile.password),
                c.syncId, new Date(modified).toString(), "id-" + name, modified, false, c, app);
        Logic.addItem(app, i);
        return i;
    }

    static ListView cats(ListData ld) {
        return (ListView) ld.findViewById(R.id.list_list_data_1);
    }

    static ListView items(ListData ld) {
        return (ListView) ld.findViewById(R.id.list_list_data_2);
    }

    /** The row the list shows at pos. */
    static View row(ListView lv, int pos) {
        return lv.getAdapter().getView(pos, null, lv);
    }

    static void clickRow(ListView lv, int pos) {
        lv.performItemClick(null, pos, 0);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog; its handler runs on the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Reads the stored data again, as a new log-in does. */
    void reload() {
        Logic.loadData(app);
    }

    String decrypt(Item i) {
        return CryptoAesMaster.decrypt(app, i.password, data.profile.password);
    }
}
