/*
 * Tests the older EditItem screen, built straight from an intent whose "edit" extra chooses
 * between adding to the category open in ListData and editing data.item. One item is added and
 * then changed, and the test checks that ListData still shows the password that EditItem stored.
 */
package com.veltaza.passbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltaza.passbook.R;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Item;

import org.junit.Test;
import org.robolectric.Robolectric;

public class EditItemTest extends ScreensBase {

    private EditItem editor(boolean edit) {
        // With edit false the item goes into the category open in the list. With edit true the
        // screen edits data.item, which the caller must set before building.
        return Robolectric.buildActivity(EditItem.class, new Intent(app, EditItem.class).putExtra("edit", edit)).setup().get();
    }

    private static void save(EditItem ei, String name, String password) {
        type(ei, R.id.edit_edit_item_name, name);
        type(ei, R.id.edit_edit_item_password, password);
        tap(ei, R.id.button_edit_item_done);
        // Every save here must finish the editor, so a refused save fails at once.
        assertTrue(ei.isFinishing());
    }

    /** The older editor adds an item to the open category, then edits it; ListData still reads its password. */
    @Test
    public void olderEditorAddsAndUpdatesAnItem() {
        ListData ld = open("Others");
        EditItem ei = editor(false);
        assertEquals("Others", text(ei, R.id.button_edit_item_select_category));
        save(ei, "Router", "r1");
        assertEquals(1, items(ld).getAdapter().getCount());

        // Edit mode works on data.item, so the stored item is placed there before the screen is
        // built.
        data.item = cat("Others").items.get(0);
        ei = editor(true);
        assertEquals("Router", text(ei, R.id.edit_edit_item_name));
        assertEquals("r1", text(ei, R.id.edit_edit_item_password));
        save(ei, "Router 2", "r2");

        reload();
        assertEquals(1, cat("Others").items.size());
        Item stored = cat("Others").items.get(0);
        assertEquals("Router 2", stored.name);
        // No login was ever typed, so it is stored as an empty string.
        assertEquals("", stored.login);
        assertEquals("r2", decrypt(stored));
        // Going back to the categories and reopening Others rebuilds the item rows. Expanding the
        // row then shows the password written by EditItem.
        ld.goBack();
        clickRow(cats(ld), data.categories.indexOf(cat("Others")));
        clickRow(items(ld), 0);
        assertEquals("r2", text(row(items(ld), 0), R.id.tv_row_item_password));
    }
}
