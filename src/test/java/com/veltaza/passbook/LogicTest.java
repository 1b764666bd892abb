/*
 * Checks Logic's search, sorting, soft delete and password generator against the shared in-memory
 * data object from AppTest. The helpers append categories straight to data.categories and build
 * items with the constructor that takes a category and the app. The sort test reads c.items
 * without ever adding to it, so that constructor is what puts each item into its category's list.
 * The tests that reset data.categories do so first, so that earlier rows do not leak in.
 */
package com.veltaza.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LogicTest extends AppTest {

    private static Category category(String name) {
        // The sync id is "s-" plus the name, and categories appear in data.categories in the order
        // they were created.
        Category c = new Category(0, name, "", "s-" + name, 0, false);
        data.categories.add(c);
        return c;
    }

    private Item item(Category c, String name, String login, String descr, long modified, String date) {
        // The password stays empty and the sync id is "i-" plus the name; date is the add date
        // text that breaks ties in the sort.
        return new Item(0, name, login, descr, "", c.syncId, date, "i-" + name, modified, false, c, app);
    }

    private static Category find(String name) {
        // Returns the first category with that exact name, or null.
        for (Category c : data.categories) if (c.name.equals(name)) return c;
        return null;
    }

    /** searchByText: keywords ANDed, any case, in any description line; a double space adds no rule; the open category filters; empty text lists all. */
    @Test
    public void searchNeedsEveryKeywordInSomeWordOfNameLoginOrDescription() {
        data.categories = new ArrayList<>();
        Category mail = category("Mail"), web = category("Web");
        Item gmail = item(mail, "Gmail", "me", "private\nWork account", 1, "");
        Item portal = item(web, "Work portal", "mail.admin", "", 1, "");
        Item box = item(web, "Mailbox", "", "home", 1, "");
        // "account" is in the second line of Gmail's description and "gm" in its name, case
        // ignored; the empty word from the double space adds no condition, so only gmail matches.
        Logic.searchByText("ACCOUNT  gm");
        assertEquals(Arrays.asList(gmail), data.searchItems);
        // "box" matches only Mailbox and "work" only Gmail and Work portal, so no item holds both.
        Logic.searchByText("box work");
        assertEquals(0, data.searchItems.size());
        // "mail" hits Gmail's name, the portal's login and Mailbox's name, so both categories are
        // listed.
        Logic.searchByText("mail");
        assertEquals(Arrays.asList(mail, web), data.categoriesOfSearchItems);
        // With an open category only its items are searched, and empty text lists all of them.
        data.category = web;
        Logic.searchByText("mail");
        assertEquals(Arrays.asList(box, portal), data.searchItems);
        Logic.searchByText("");
        assertEquals(Arrays.asList(box, portal), data.searchItems);
        data.category = null;
        Logic.searchByText("");
        // With no open category, empty text lists every item and every category.
        assertEquals(Arrays.asList(gmail, box, portal), data.searchItems);
        assertEquals(data.categories, data.categoriesOfSearchItems);
    }

    /** sortItems: equal modify dates fall back to the add date; sortCategories: most items first, ties keep their order. */
    @Test
    public void sortOrdersItemsByNameOrModifyDateAndCategoriesByCount() {
        data.categories = new ArrayList<>();
        Category c = category("C");
        // Z is modified at 3000; a and b tie at 2000 and differ only in add date, "1" before "2".
        Item z = item(c, "Z", "", "", 3000, "3"), a = item(c, "a", "", "", 2000, "1"), b = item(c, "b", "", "", 2000, "2");
        int[] sorts = {LogicSettings.SortAlphavit, LogicSettings.SortDateAsc, LogicSettings.SortDateDesc};
        // The alphabetical order puts "Z" before "a" because uppercase sorts first. Ascending date
        // gives a, b (tie broken by add date), then z; descending gives z, then b before a.
        Object[] orders = {Arrays.asList(z, a, b), Arrays.asList(a, b, z), Arrays.asList(z, b, a)};
        for (int i = 0; i < 3; i++) {
            LogicSettings.setSort1(app, sorts[i]);
            Logic.sortItems(app, null);
            assertEquals(orders[i], c.items);
        }
        // Item counts: c has 3, two 2, one 1, two2 2 and none 0. two and two2 tie and keep their
        // creation order.
        Category none = category("none"), two = category("two"), one = category("one"), two2 = category("two2");
        item(two, "x", "", "", 1, ""); item(two, "y", "", "", 1, ""); item(one, "x", "", "", 1, "");
        item(two2, "x", "", "", 1, ""); item(two2, "y", "", "", 1, "");
        Logic.sortCategories();
        assertEquals(Arrays.asList(c, two, two2, one, none), data.categories);
    }

    /** deleteCategory is a soft delete: rows stay marked (items blanked) and leave the loaded list. */
    @Test
    public void deletedCategoryAndItemsStayAsMarkedRowsAndLeaveTheList() {
        // Logging in loads the default categories, Others among them.
        logIn(newProfile("pw", "h").get(), "pw");
        Category others = find("Others");
        // Kept to prove that the delete raises the modify date.
        long modified = others.modifyDate;
        Logic.addItem(app, new Item(0, "a", "l", "d", CryptoAesMaster.encrypt(app, "x", "pw"), others.syncId, "", "i1", 1000, false, others, app));
        Logic.deleteCategory(app, others);
        // getEncriptedCategoryArray returns raw rows, deleted ones included.
        for (Category row : Logic.getEncriptedCategoryArray(null)) {
            if (row.syncId.equals(others.syncId)) assertTrue(row.isDeleted && row.modifyDate > modified);
        }
        // The only item row is the one just added, now marked deleted.
        Item row = Logic.getEncriptedItemsArray(null, 8).get(0);
        assertTrue(row.isDeleted);
        // The name is blanked but still stored encrypted; the password becomes a plain empty
        // string.
        assertEquals("", CryptoAesMaster.decrypt(app, row.name, "pw"));
        assertEquals("", row.password);
        Logic.loadData(app);
        assertNull(find("Others"));
        // After reloading, Others is gone and the other six categories remain.
        assertEquals(6, data.categories.size());

        // A live item in a deleted category, as a sync may bring, shows the category again.
        Logic.addEncriptedItem(new Item(0, CryptoAesMaster.encrypt(app, "b", "pw"), CryptoAesMaster.encrypt(app, "", "pw"),
                CryptoAesMaster.encrypt(app, "", "pw"), "", others.syncId, "", "i2", 2000, false));
        // The fields are passed already encrypted, as the database holds them; the live item
        // brings Others back on reload.
        Logic.loadData(app);
        assertEquals("b", find("Others").items.get(0).name);
    }

    /** With every set off the lowercase letters stay on, all 26 of them; the length is the stored one. */
    @Test
    public void generatorUsesEveryCharacterOfTheChosenSetsAndTheSetLength() {
        // Turning sets 2 to 5 off leaves lowercase as the only set, at the stored length of 12.
        app.getSharedPreferences("settings", 0).edit().putBoolean("generator2", false).putBoolean("generator3", false)
                .putBoolean("generator4", false).putBoolean("generator5", false).commit();
        Set<Character> seen = new HashSet<>();
        // 100 passwords give 1200 letters, so all 26 appearing is close to certain when every
        // letter can be drawn.
        for (int i = 0; i < 100; i++) {
            String p = Logic.generateNewPassword(app);
            assertTrue(p, p.matches("[a-z]{12}"));
            for (char ch : p.toCharArray()) seen.add(ch);
        }
        assertEquals(26, seen.size());
        // Once set 4 is on, lowercase is no longer forced: the result is digits only, at the
        // length 4 set through setGenerator1.
        LogicSettings.setGenerator4(app, true);
        LogicSettings.setGenerator1(app, 4);
        assertTrue(Logic.generateNewPassword(app).matches("[0-9]{4}"));
    }
}
