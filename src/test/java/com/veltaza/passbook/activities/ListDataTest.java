/*
 * Tests the ListData screen: category counts, opening a category and expanding an item, the
 * context-menu copy, adding, renaming and deleting categories through EditCategory, the landscape
 * layout, two-word search, the sort dialog, and the rate dialog driven by the LikeSettings
 * preferences. Each test builds its items with item(), acts through views, dialogs and listeners,
 * and checks the visible rows. Where storage matters, it also checks the categories again after
 * reload().
 */
package com.veltaza.passbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;

import com.veltaza.passbook.R;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Category;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ListDataTest extends ScreensBase {

    /** Counts per category, open one, expand an item, copy its password from the context menu. */
    @Test
    public void browseShowsCountsAndTheExpandedItemsPassword() {
        ListData ld = open();
        item(cat("E-mail"), "Gmail", "me", "", "s3cret", 1000);
        ListView cats = cats(ld), items = items(ld);
        int pos = data.categories.indexOf(cat("E-mail"));
        // Seven categories exist from the start, the same seven that LoginTest counts in the cat
        // table after a new profile.
        assertEquals(7, data.categories.size());
        assertEquals("E-mail", text(row(cats, pos), R.id.tv_row_category_name));
        assertEquals("1", text(row(cats, pos), R.id.tv_row_category_count));
        assertEquals("0", text(row(cats, data.categories.indexOf(cat("Others"))), R.id.tv_row_category_count));

        clickRow(cats, pos);
        // In the default portrait layout, opening a category hides the category list (INVISIBLE
        // rather than GONE).
        assertEquals(View.INVISIBLE, cats.getVisibility());
        assertEquals(1, items.getAdapter().getCount());
        // A collapsed row shows an empty password. Only after the row is expanded does "s3cret"
        // appear.
        assertEquals("", text(row(items, 0), R.id.tv_row_item_password));
        clickRow(items, 0);
        assertEquals("Gmail", text(row(items, 0), R.id.tv_row_item_name));
        assertEquals("s3cret", text(row(items, 0), R.id.tv_row_item_password));

        // The long-click listener is called by hand to pick row 0. The context menu that opens
        // next acts on that chosen item, and its entry 0 copies the password.
        items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
        ld.openContextMenu(items);
        assertEquals("Copy password", dialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("s3cret", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    /** Add a category with an icon, rename it, delete it with its items; an empty name is refused. */
    @Test
    public void categoriesAreAddedRenamedAndDeletedWithTheirItems() {
        ListData ld = open();
        tap(ld, R.id.b_list_data_more);
        shadowOf(dialog()).clickOnItem(0);
        tap(ld, R.id.b_list_data_add_category);
        EditCategory ec = startNext(ld, EditCategory.class).get();
        tap(ec, R.id.button_edit_category_done);
        // An empty name raises an error dialog and keeps EditCategory open.
        assertEquals("The name cannot be empty", shadowOf(dialog()).getMessage().toString());
        assertFalse(ec.isFinishing());
        type(ec, R.id.edit_edit_category_name, "Bank");
        ((Gallery) ec.findViewById(R.id.gallery_edit_category_icons)).setSelection(17);
        tap(ec, R.id.button_edit_category_done);
        returnResult(ld, ec);
        reload();
        assertEquals(8, data.categories.size());
        assertEquals("i_bank", cat("Bank").image);

        // After more-menu entry 0, clicking a category row opens EditCategory rather than the
        // category's items, unlike the browse test.
        clickRow(cats(ld), data.categories.indexOf(cat("Bank")));
        ec = startNext(ld, EditCategory.class).get();
        assertEquals("Bank", text(ec, R.id.edit_edit_category_name));
        assertEquals(17, ((Gallery) ec.findViewById(R.id.gallery_edit_category_icons)).getSelectedItemPosition());
        type(ec, R.id.edit_edit_category_name, "Banks");
        tap(ec, R.id.button_edit_category_done);
        returnResult(ld, ec);
        reload();
        // A rename keeps a single category: after reload the old name is gone.
        assertNull(cat("Bank"));
        // An item is placed in the category so that the delete below also has items to remove.
        item(cat("Banks"), "Card", "", "", "1234", 1000);

        View row = row(cats(ld), data.categories.indexOf(cat("Banks")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_row_category).getVisibility());
        row.findViewById(R.id.button_row_category_delete).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("All items in it will be deleted too."));
        press(AlertDialog.BUTTON_POSITIVE);
        reload();
        // The count falls back from 8 to 7.
        assertEquals(7, data.categories.size());
        assertNull(cat("Banks"));
    }

    /** In landscape, deleting the open category from its context menu empties the item list beside it. */
    @Test
    @Config(qualifiers = "land")
    public void landscapeDeletingTheOpenCategoryFromItsMenuClearsItsItems() {
        ListData ld = open();
        item(cat("Others"), "a", "", "", "x", 1000);
        ListView cats = cats(ld), items = items(ld);
        int pos = data.categories.indexOf(cat("Others"));
        // In landscape the items are shown beside the categories, so the category list stays
        // usable after Others is opened.
        clickRow(cats, pos);
        clickRow(items, 0);
        assertEquals("x", text(row(items, 0), R.id.tv_row_item_password));
        // The long click picks Others for the context menu. Entry 1 of that menu deletes it once
        // the dialog is confirmed, which clears data.category and empties the item list.
        cats.getOnItemLongClickListener().onItemLongClick(cats, null, pos, 0);
        ld.openContextMenu(cats);
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(cat("Others"));
        assertNull(data.category);
        assertEquals(0, items.getCount());
    }

    /** Two words, each found in the name, login or description of an item. */
    @Test
    public void searchByTwoWordsAcrossNameLoginAndDescription() {
        ListData ld = open();
        item(cat("E-mail"), "Gmail", "me", "private\nwork account", "p1", 1000);
        item(cat("Websites"), "Work portal", "mail.admin", "", "p2", 1000);
        item(cat("Others"), "Mailbox", "", "home", "p3", 1000);
        tap(ld, R.id.b_list_data_search);
        assertEquals(View.VISIBLE, ld.findViewById(R.id.edit_list_data_search).getVisibility());
        // Search ignores case and needs every word. "MAIL work" keeps Gmail (mail in its name,
        // work in its description) and Work portal (work in its name, mail in its login). It drops
        // Mailbox, which has no "work".
        type(ld, R.id.edit_list_data_search, "MAIL work");
        ListView items = items(ld);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Gmail", text(row(items, 0), R.id.tv_row_item_name));
        // The row joins the login and the description lines with spaces, so "me" plus
        // "private\nwork account" reads "me private work account".
        assertEquals("me private work account", text(row(items, 0), R.id.tv_row_item_description));
        assertEquals("Work portal", text(row(items, 1), R.id.tv_row_item_name));
        type(ld, R.id.edit_list_data_search, "mail");
        // With the single word "mail", all three items match.
        assertEquals(3, items.getAdapter().getCount());
        clickRow(items, 1);
        type(ld, R.id.edit_list_data_search, "MAIL work");
        assertEquals("a row expanded before the text changed is closed", "", text(row(items, 1), R.id.tv_row_item_password));
    }

    /** The sort dialog's three orders, shown at once and kept for the next load. */
    @Test
    public void sortDialogOrdersItemsByNameOldestOrNewest() {
        ListData ld = open("Others");
        item(cat("Others"), "b", "", "", "x", 3000);
        item(cat("Others"), "a", "", "", "x", 1000);
        item(cat("Others"), "c", "", "", "x", 2000);
        // Items are listed by the last item() argument, oldest first: a at 1000, c at 2000, b at
        // 3000, which reads "acb".
        assertEquals("acb", names(items(ld)));
        // Row 1 is expanded once here, and every sort after that must leave it collapsed.
        clickRow(items(ld), 1);
        String[] expected = {"abc", "acb", "bca"};
        int[] icons = {R.drawable.sort_alphavit, R.drawable.sort_date_asc, R.drawable.sort_date_desc};
        // Choices 0, 1 and 2 are name, oldest and newest, giving "abc", "acb" and "bca". The run
        // ends on newest, so after reload the stored order still starts with b at 3000.
        for (int choice : new int[] {0, 2, 1, 2}) {
            tap(ld, R.id.b_list_data_sort);
            shadowOf(dialog()).clickOnItem(choice);
            assertEquals(expected[choice], names(items(ld)));
            assertEquals("no row stays expanded", "", text(row(items(ld), 1), R.id.tv_row_item_password));
            // The sort button's background changes to the icon of the chosen order.
            assertEquals(icons[choice], shadowOf(ld.findViewById(R.id.b_list_data_sort).getBackground()).getCreatedFromResId());
        }
        reload();
        assertEquals("b", cat("Others").items.get(0).name);
    }

    /**
     * Joins the name of each row in list order, so rows a, c, b give "acb". Every row up to the
     * adapter's count must be reachable through row().
     */
    private static String names(ListView items) {
        String s = "";
        for (int i = 0; i < items.getAdapter().getCount(); i++) s += text(row(items, i), R.id.tv_row_item_name);
        return s;
    }

    /**
     * Each collapse of an expanded item is counted, at most once a minute; the
     * dialog shows when four were counted before, and "Not now" starts the count again.
     */
    @Test
    public void rateDialogShowsAfterFourCountedCollapses() {
        ListData ld = open("Others");
        item(cat("Others"), "a", "", "", "x", 1000);
        SharedPreferences likes = app.getSharedPreferences("LikeSettings", Context.MODE_PRIVATE);
        // Collapse 1 counts, giving Count 1. Collapse 2 comes within a minute and does not count.
        // From collapse 3 on, Time is set 61 s back, so collapses 3 to 6 count, giving 2, 3, 4 and
        // 5.
        for (int collapse = 1; collapse <= 6; collapse++) {
            if (collapse > 2) likes.edit().putLong("Time", System.currentTimeMillis() - 61000).commit();
            clickRow(items(ld), 0);
            clickRow(items(ld), 0);
            // Only collapse 6 finds four collapses counted before it, so it alone shows the
            // dialog.
            assertEquals("collapse " + collapse, collapse < 6 ? 0 : 1, ShadowDialog.getShownDialogs().size());
        }
        assertEquals(5, likes.getInt("Count", 0));
        assertEquals("Do you like Passbook? Please rate it in the store.", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        // The default of -1 makes the check fail unless "Not now" actually wrote Count back to 0.
        assertEquals(0, likes.getInt("Count", -1));

        // Yes with no store app: the market:// page is not found, so the store's web page opens.
        likes.edit().putInt("Count", 4).putLong("Time", 0).commit();
        // checkActivities(true) makes starting an intent that no activity resolves fail, so only
        // the https store page, given a resolving browser entry here, can be opened.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.veltaza.passbook"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        clickRow(items(ld), 0);
        clickRow(items(ld), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(ld).getNextStartedActivity().getData());
    }
}
