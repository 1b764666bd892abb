/*
 * Tests the item editor as reached from the item list: adding an item and then editing it into
 * another category, deleting from the list and from the editor, the copy buttons and the
 * remembered show/hide password choice, the password generator's settings, and adding from search.
 * The editor is opened either with the list's add button or with a row's action button. Menu
 * options are ticked before the buttons they reveal are used. Results are checked twice: once in
 * the list's rows, and again in the category lists after reload().
 */
package com.veltaza.passbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltaza.passbook.R;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Item;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EditItemProTest extends ScreensBase {

    /** Opens the editor from the list: the add button, or the action button of item row `row`. */
    private static EditItemPro editor(ListData ld, int row) {
        // Any negative row takes the add path, as the tests do with -1. A row of 0 or more must
        // already be shown in the item list, in collapsed state, because an expanded row's action
        // button asks to delete instead of opening the editor.
        if (row < 0) tap(ld, R.id.b_list_data_add);
        else row(items(ld), row).findViewById(R.id.button_row_item_action).performClick();
        // The editor is taken from the activity the list just started, so the click above must
        // come first.
        return startNext(ld, EditItemPro.class).get();
    }

    /** Ticks row `row` of the editor's customisation menu (shown and laid out first, as on a screen) and closes it. */
    private static void customise(EditItemPro ep, int row) {
        tap(ep, R.id.button_edit_item_menu);
        idle();
        shadowOf(dialog()).clickOnItem(row);
        // Cancelling closes the menu. The idle that follows lets the editor apply the ticked
        // option before the caller taps a button that the option reveals, such as delete (entry 3)
        // or hide password (entry 1).
        dialog().cancel();
        idle();
    }

    /**
     * Fills up to three description fields in order. The ids array has three entries, so a fourth
     * line would throw ArrayIndexOutOfBoundsException.
     */
    private static void descriptions(EditItemPro ep, String... lines) {
        int[] ids = {R.id.edit_edit_item_description, R.id.edit_edit_item_description_2, R.id.edit_edit_item_description_3};
        for (int i = 0; i < lines.length; i++) {
            // The first field is on screen from the start. Each later field is opened with the
            // add-description button before it is typed into.
            if (i > 0) tap(ep, R.id.button_edit_item_add_description);
            type(ep, ids[i], lines[i]);
        }
    }

    private static int inputVariation(EditItemPro ep) {
        // Masking with TYPE_MASK_VARIATION keeps only the variation bits, so the result can be
        // compared with TYPE_TEXT_VARIATION_PASSWORD alone, whatever class bits it is combined
        // with.
        return ((EditText) ep.findViewById(R.id.edit_edit_item_password)).getInputType() & InputType.TYPE_MASK_VARIATION;
    }

    /** Add with login, password and three description lines, then edit it into another category. */
    @Test
    public void itemIsAddedThenEditedAndMoved() {
        ListData ld = open("E-mail");
        EditItemPro ep = editor(ld, -1);
        type(ep, R.id.edit_edit_item_name, "Bank site");
        type(ep, R.id.edit_edit_item_login, "alice");
        type(ep, R.id.edit_edit_item_password, "pw1");
        // The empty middle line still takes a slot. The row below shows "alice one three" with
        // single spaces, while the stored description keeps it as a one-space line, "one\n
        // \nthree".
        descriptions(ep, "one", "", "three");
        tap(ep, R.id.button_edit_item_done);
        returnResult(ld, ep);
        assertEquals("alice one three", text(row(items(ld), 0), R.id.tv_row_item_description));

        // Reopening through row 0 loads the saved values. The stored one-space line comes back as
        // an empty second field.
        ep = editor(ld, 0);
        assertEquals("alice", text(ep, R.id.edit_edit_item_login));
        assertEquals("pw1", text(ep, R.id.edit_edit_item_password));
        assertEquals("", text(ep, R.id.edit_edit_item_description_2));
        assertEquals("three", text(ep, R.id.edit_edit_item_description_3));
        type(ep, R.id.edit_edit_item_name, "Bank");
        type(ep, R.id.edit_edit_item_password, "pw2");
        ((Spinner) ep.findViewById(R.id.spinner_edit_item_select_category)).setSelection(data.categories.indexOf(cat("Others")));
        idle();
        tap(ep, R.id.button_edit_item_done);
        returnResult(ld, ep);
        // The list still shows E-mail, which the moved item has left, so it has no rows.
        assertEquals(0, items(ld).getAdapter().getCount());

        // After reload, E-mail is empty and Others holds the item with its new name, its old login
        // and the new password, read through decrypt.
        reload();
        assertEquals(0, cat("E-mail").items.size());
        Item stored = cat("Others").items.get(0);
        assertEquals("Bank", stored.name);
        assertEquals("alice", stored.login);
        assertEquals("one\n \nthree", stored.description);
        assertEquals("pw2", decrypt(stored));
    }

    /** Delete from the list (expanded row's button, dialog) and with the editor's delete button. */
    @Test
    public void itemsAreDeletedFromTheListAndFromTheEditor() {
        ListData ld = open("Others");
        item(cat("Others"), "a", "", "", "x", 1000);
        item(cat("Others"), "b", "", "", "y", 2000);
        // Expanding row 0 first makes its action button ask "Delete this item?" instead of opening
        // the editor. Of the two items, only one row is left afterwards.
        clickRow(items(ld), 0);
        row(items(ld), 0).findViewById(R.id.button_row_item_action).performClick();
        assertEquals("Delete this item?", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, items(ld).getAdapter().getCount());

        EditItemPro ep = editor(ld, 0);
        // Delete is hidden until menu entry 3 is ticked.
        assertEquals(View.GONE, ep.findViewById(R.id.button_edit_item_delete).getVisibility());
        customise(ep, 3);
        tap(ep, R.id.button_edit_item_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        // The list drops the row only once the editor's result is handed back to it.
        returnResult(ld, ep);
        assertEquals(0, items(ld).getAdapter().getCount());
        reload();
        assertEquals(0, cat("Others").items.size());
    }

    /** The copy buttons, and the show/hide password choice kept for the next editor. */
    @Test
    public void copyButtonsAndShowHidePasswordRemembered() {
        ListData ld = open("Others");
        item(cat("Others"), "Site", "bob", "", "pw", 1000);
        EditItemPro ep = editor(ld, 0);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        int[] buttons = {R.id.button_copy_name, R.id.button_copy_login, R.id.button_copy_password};
        String[] copied = {"Site", "bob", "pw"};
        // Each copy button puts its own field's text on the clipboard. Name, login and password
        // are checked one after another, and the toast text is checked once at the end.
        for (int i = 0; i < 3; i++) {
            tap(ep, buttons[i]);
            assertEquals(copied[i], clip.getPrimaryClip().getItemAt(0).getText().toString());
        }
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // The hide button stays hidden until menu entry 1 is ticked.
        assertEquals(View.GONE, ep.findViewById(R.id.button_password_hide).getVisibility());
        customise(ep, 1);
        tap(ep, R.id.button_password_hide);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, inputVariation(ep));
        // The default of true makes this check fail unless hiding really wrote showPassword=false
        // to the settings preferences.
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("showPassword", true));
        // After revert, a fresh editor for the same row starts with the password hidden and the
        // hide button shown, without ticking the menu again.
        tap(ep, R.id.button_edit_item_revert);
        ep = editor(ld, 0);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, inputVariation(ep));
        assertEquals(View.VISIBLE, ep.findViewById(R.id.button_password_hide).getVisibility());
    }

    /** The generator's length and character sets come from its settings, and its text matches them. */
    @Test
    public void generatorFollowsItsLengthAndCharacterSets() {
        EditItemPro ep = editor(open("Others"), -1);
        tap(ep, R.id.button_generate_password);
        tap(ep, R.id.button_generator_length);
        shadowOf(dialog()).clickOnItem(16);
        // Row 16 of the length dialog is the length 20, as the button's label then reads.
        assertEquals("20", text(ep, R.id.button_generator_length));
        tap(ep, R.id.button_generator_symbols);
        idle();
        // The two clicks leave only lowercase and numbers on. Uppercase turns gray, numbers stay
        // black, and the text generated below holds only those characters.
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(3);
        dialog().cancel();
        idle();
        assertEquals(Color.GRAY, ((TextView) ep.findViewById(R.id.tv_generator_uppercase)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) ep.findViewById(R.id.tv_generator_numbers)).getCurrentTextColor());
        tap(ep, R.id.button_edit_item_generate_now);
        idleFor(600);
        String generated = text(ep, R.id.edit_edit_item_password);
        // The generated text is also the assertion message, so a failure shows what was produced
        // after the 600 ms idle.
        assertTrue(generated, generated.matches("[a-z0-9]{20}"));
    }

    /** Adding outside a category asks for one; an empty name saves nothing; removing a middle line moves the later ones up. */
    @Test
    public void addFromSearchEmptyNameAndRemovedDescriptionLine() {
        ListData ld = open();
        // With search open, no category is chosen, so add asks for one in a dialog. Its rows
        // follow the order of data.categories, and the spinner then selects that same index.
        tap(ld, R.id.b_list_data_search);
        int others = data.categories.indexOf(cat("Others"));
        tap(ld, R.id.b_list_data_add);
        shadowOf(dialog()).clickOnItem(others);
        EditItemPro ep = startNext(ld, EditItemPro.class).get();
        assertEquals(others, ((Spinner) ep.findViewById(R.id.spinner_edit_item_select_category)).getSelectedItemPosition());
        tap(ep, R.id.button_edit_item_done);
        // With an empty name, Done leaves the editor open and saves nothing.
        assertFalse(ep.isFinishing());

        type(ep, R.id.edit_edit_item_name, "x");
        descriptions(ep, "a", "b", "c");
        // With lines "a", "b", "c", removing the second line moves "c" up into the second field
        // and hides the third, so the saved description is "a\nc".
        tap(ep, R.id.button_edit_item_remove_description_2);
        assertEquals("c", text(ep, R.id.edit_edit_item_description_2));
        assertEquals(View.GONE, ep.findViewById(R.id.edit_edit_item_description_3).getVisibility());
        tap(ep, R.id.button_edit_item_done);
        reload();
        assertEquals("a\nc", cat("Others").items.get(0).description);
    }
}
