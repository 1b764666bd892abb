/*
 * Static data layer for the password book: it stores the profile, categories and items in SQLite
 * and keeps the loaded copies in shared static fields and the data holder. initialize must run
 * first, then loadProfile, then loadData, which decrypts items into memory, groups them under
 * their categories and sorts both. Changes through the add, edit and delete methods are written at
 * once and end in dataChanged, which stamps the profile row and notifies backup and Dropbox sync.
 * The search methods build a cached, sorted list of all items and filter it into data.searchItems.
 * The Encripted methods read and write raw stored values for sync, with no encryption step.
 */
package com.veltaza.passbook;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltaza.passbook.db.DbHelper;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;
import com.veltaza.passbook.objects.Profile;
import com.veltaza.passbook.sync.LogicDropbox;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

abstract public class Logic {
	/**
	 * Context kept by initialize; fillNewDatabase and dataChanged use it rather than their own
	 * parameter, so it must be set before either runs.
	 */
	static Context _context;
	static DbHelper dbhelper;
	static ContentValues cvProfile;
	/**
	 * Cache of every loaded item in search order; addItem, editItem, deleteItem and loadData set
	 * it to null so the next search rebuilds it.
	 */
	static ArrayList<Item> allItems;
	/**
	 * Last text given to searchByText; fillSearchArray treats null as empty.
	 */
	static String searchText;
	
	public static DbHelper getDbHelper(){
		return dbhelper;
	}
			
	/**
	 * Must be called before any other method, since every database call goes through dbhelper.
	 */
	public static void initialize(Context c){	
		_context=c;
		dbhelper=new DbHelper(c);
		cvProfile=new ContentValues();
	}
	
	/**
	 * Reads the single profile row into data.profile and returns the row count, or 0 when the
	 * table is empty so the caller can tell that no profile exists yet.
	 */
	public static int loadProfile(Context context){
		SQLiteDatabase db=dbhelper.getReadableDatabase(); 
		int count=0;
		Cursor c;
		
		// A version 1 schema has no dbver column, so that branch queries only pass and hint and
		// fixes the version to 1.
		if(LogicUpdateDB.isCurrentVerion_1(context, dbhelper)){
			c=db.query("prof", 
			new String[]{"pass", "hint"}, 
			null, null, null, null, null);
			if(c.getCount()==0){ // empty database
				c.close();
				return 0;
			}
			c.moveToFirst();
			data.profile=new Profile("", c.getString(0), c.getString(1), 1);
			count=c.getCount();
			c.close();
		} else{
			c=db.query("prof", 
					new String[]{"pass", "hint", "dbver"}, 
					null, null, null, null, null);
			if(c.getCount()==0){ // empty database
				c.close();
				return 0;
			}
			c.moveToFirst();
			data.profile=new Profile("", c.getString(0), c.getString(1), c.getInt(2));
			count=c.getCount();
			c.close();
		}
		
		// Profiles below version 3 get a Dropbox first-run check after loading.
		if (data.profile.dbVersion < 3 )
		{
			LogicDropbox.checkFirstRunAfterUpdate(context);
		}
		
		return count;
	}
	
	/**
	 * Runs any pending schema upgrade, then rebuilds data.categories with their decrypted items
	 * from the database, re-encrypting stored items in place when it finds fields in the older
	 * format.
	 */
	public static void loadData(Context context){
		LogicUpdateDB.updateIfNeed(context, dbhelper);
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		// Keeps categories that are not deleted, plus deleted ones that still own at least one
		// live item, ordered by syncId so the item loop below can match them by a forward scan.
		Cursor c2=db.rawQuery("SELECT c.pk, c.name, c.image, c.syncId, c.modDate FROM cat as c WHERE ((c.isDel=0) OR (SELECT COUNT(*) FROM item AS i WHERE ((i.isDel=0) AND (i.syncIdCat=c.syncId)))>0) ORDER BY syncId", null);
		// No category at all means a new database: it is seeded with the default categories and
		// queried again.
		if(c2.getCount()==0){ // пустая БД
			c2.close();
			fillNewDatabase(context);
			c2=db.rawQuery("SELECT c.pk, c.name, c.image, c.syncId, c.modDate FROM cat as c WHERE ((c.isDel=0) OR (SELECT COUNT(*) FROM item AS i WHERE ((i.isDel=0) AND (i.syncIdCat=c.syncId)))>0) ORDER BY syncId", null);
		}
		data.categories=new ArrayList<Category>();
		for(int i=0; i<c2.getCount(); i++){
			c2.moveToPosition(i);
			Category cur=new Category(c2.getInt(0), c2.getString(1), c2.getString(2), c2.getString(3), (long) c2.getDouble(4), false);
			data.categories.add(cur);
		}
		c2.close();
		
		Cursor c3;
		try{
			// Items come sorted by syncIdCat; the pass column is kept in its stored encrypted form
			// and only name, login and descr are decrypted.
			c3=db.query("item", 
				new String[]{"pk", "name", "login", "descr", "pass", "syncIdCat", "addDate", "syncId", "modDate"}, 
				"isDel=0", null, null, null, "syncIdCat");
		}
		catch(Exception e){
			// If the item query fails, the version is forced to 6, the upgrade is run again and
			// loading restarts from the top.
			data.profile.dbVersion=6;
			LogicUpdateDB.updateIfNeed(context, dbhelper);
			loadData(context);
			return;
		}
		
		boolean needReencrypt=false;
		int indexCat=0;
		for(int i=0; i<c3.getCount(); i++){
			c3.moveToPosition(i);
			String n=c3.getString(1);
			String login=c3.getString(2);
			String descr=c3.getString(3);
			String pass=c3.getString(4);
			// One field in the older format is enough to mark the whole database for re-encryption
			// after loading.
			if (CryptoAesMaster.isAesV1EncryptedItem(n) || CryptoAesMaster.isAesV1EncryptedItem(login) || CryptoAesMaster.isAesV1EncryptedItem(descr) || CryptoAesMaster.isAesV1EncryptedItem(pass))
			{
				needReencrypt = true;
			}
			Item cur=new Item(c3.getInt(0), CryptoAesMaster.decrypt(context, n, data.profile.password),
					CryptoAesMaster.decrypt(context, login, data.profile.password),
					CryptoAesMaster.decrypt(context, descr, data.profile.password), 
					pass, c3.getString(5), c3.getString(6),
					c3.getString(7), (long) c3.getDouble(8), false);
			// Scans forward from the last matched category, since items and categories share the
			// same sort key. With categories A, B, C and items in A, A, C, the scan finds index 0
			// twice, then 2, and never goes back. An item whose category is not found is left out
			// of memory.
			int s;
			for(s=indexCat; s<data.categories.size(); s++)
				if(data.categories.get(s).syncId.compareTo(cur.syncIdCat)==0)
					break;
			if(s<data.categories.size()){
				cur.category=data.categories.get(s);
				data.categories.get(s).items.add(cur);
				indexCat=s;
			}
		}
		c3.close();
		
		sortCategories();
		sortItems(context, null);
		allItems=null;

		data.searchItems=new ArrayList<Item>();
		data.categoriesOfSearchItems=new ArrayList<Category>();
		
		// Re-encrypts with the same password as old and new, so every item is decrypted and
		// written back through the current encrypt.
		if (needReencrypt)
		{
			// old encryption type is used in the database, reencrypt all items using new algoritm
			LogUtils.encryption_custom_text(context, "Reencrypt data");
			SQLiteDatabase db1=dbhelper.getReadableDatabase();
			db1.beginTransaction();
			reencryptData(context, db1, data.profile.password, data.profile.password);
			LogicDropbox.passwordWasChanged(context);			
			db1.setTransactionSuccessful();
			db1.endTransaction();
			Logic.dataChanged();
			LogicDropbox.afterPasswordWasChanged(context);
		}
	}
	
	/**
	 * Sorts the items of one category, or of all categories when cat is null, using the sort mode
	 * from settings.
	 */
	public static void sortItems(Context context, Category cat){
		ArrayList<Category> cats;
		if(cat==null)
			cats=data.categories;
		else{
			cats=new ArrayList<Category>();
			cats.add(cat);
		}
		
		if(cats==null)
			return;
		
		for(Category curCat: cats){
			final int sortMethod=LogicSettings.getSort1(context);
			Collections.sort(curCat.items, new Comparator<Item>(){
				@Override
				public int compare(Item item1, Item item2) {
					// Alphabetical mode compares names only; date ascending uses modifyDate then
					// the add date as a tiebreaker; any other mode is the same order reversed.
					if(sortMethod==LogicSettings.SortAlphavit)
						return item1.name.compareTo(item2.name);
					if(sortMethod==LogicSettings.SortDateAsc){
						if(item1.modifyDate>item2.modifyDate) return 1;
						if(item1.modifyDate<item2.modifyDate) return -1;
						return item1.date.compareTo(item2.date);
					}
					else{
						if(item2.modifyDate>item1.modifyDate) return 1;
						if(item2.modifyDate<item1.modifyDate) return -1;
						return item2.date.compareTo(item1.date);
					}
				}
			});
		}
	}
	
	/**
	 * Puts the old password in the profile first, then, in one transaction, re-encrypts all items
	 * from oldPass to newPass, stores the new encrypted master password and hint, and tells
	 * Dropbox sync. The in-memory password is cleared to empty afterwards.
	 */
	public static void changePassword(Context context, String oldPass, String newPass, String hint){
		data.profile.password=oldPass;
		LogicUpdateDB.updateIfNeed(context, dbhelper);
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		db.beginTransaction();		
		reencryptData(context, db, oldPass, newPass);
		ContentValues cv=new ContentValues();
		cv.put("pass", MasterPasswordLogic.encryptPassword(context, newPass, data.profile.dbVersion));
		cv.put("hint", hint);
		db.update("prof", cv, null, null);
		LogicDropbox.passwordWasChanged(context);			
		db.setTransactionSuccessful();
		db.endTransaction();
		data.profile.password="";
		data.profile.hint=hint;
		Logic.dataChanged();
		LogicDropbox.afterPasswordWasChanged(context);
	}
	
	/**
	 * Visits every item row, including deleted ones, since the query has no filter. Each of the
	 * four fields is decrypted with oldPass and encrypted with newPass. cvItem is reused, but all
	 * four keys are overwritten on each row, so no value carries over.
	 */
	private static void reencryptData(Context context, SQLiteDatabase db, String oldPass, String newPass) {
		ContentValues cvItem=new ContentValues();
		Cursor cur=db.query("item", 
			new String[]{"pk", "name", "login", "pass", "descr"}, 
			null, null, null, null, null);
		while(cur.moveToNext()){
			int pk=cur.getInt(0);
			cvItem.put("name", CryptoAesMaster.encrypt(context, CryptoAesMaster.decrypt(context, cur.getString(1), oldPass), newPass));
			cvItem.put("login", CryptoAesMaster.encrypt(context, CryptoAesMaster.decrypt(context, cur.getString(2), oldPass), newPass));
			cvItem.put("pass", CryptoAesMaster.encrypt(context, CryptoAesMaster.decrypt(context, cur.getString(3), oldPass), newPass));
			cvItem.put("descr", CryptoAesMaster.encrypt(context, CryptoAesMaster.decrypt(context, cur.getString(4), oldPass), newPass));
			db.update("item", cvItem, "pk="+pk, null);
		}
		cur.close();
	}
	
	/**
	 * Sets the profile in memory, inserts its row and then seeds the default categories.
	 */
	public static void addProfile(Context context, Profile p){
		data.profile=p;
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("pk", p.pk);
		cv.put("name", p.name);
		cv.put("pass", p.encriptedPassword);
		cv.put("hint", p.hint);
		cv.put("dbver", p.dbVersion);
		db.insert("prof", null, cv);
		fillNewDatabase(context);
	}
	
	public static void editProfilePassword(Profile p){
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("pass", p.encriptedPassword);
		db.update("prof", cv, "pk = "+p.pk, null);
	}
	
	
	/**
	 * Inserts seven default categories with fixed pk values 1, 2, 4, 5, 6, 7 and 8 and fixed
	 * syncIds. The same ContentValues is reused, and all six keys are overwritten before each
	 * insert.
	 */
	private static  void fillNewDatabase(Context context){
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		long now = new Date().getTime();
		
		cv.put("pk", 1);
		cv.put("name", _context.getString(R.string.db_category_1));
		cv.put("image", "i_mail");
		cv.put("syncId", "5e42ddb5-4fb7-4617-be0e-cb21b35f7185");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 2);
		cv.put("name", _context.getString(R.string.db_category_2));
		cv.put("image", "i_comp");
		cv.put("syncId", "92668403-ac44-4429-91c9-da1ae710aa1f");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 4);
		cv.put("name", _context.getString(R.string.db_category_4));
		cv.put("image", "i_forums");
		cv.put("syncId", "69fa96ab-eda1-406f-86c3-66fe5fd2ba8e");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 5);
		cv.put("name", _context.getString(R.string.db_category_5));
		cv.put("image", "i_socnet");
		cv.put("syncId", "d9e5883e-29c3-49d4-873b-b13aee3803e2");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 6);
		cv.put("name", _context.getString(R.string.db_category_6));
		cv.put("image", "i_dop2");
		cv.put("syncId", "9d51b4e2-80a5-421f-ace7-47ac95b25a60");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 7);
		cv.put("name", _context.getString(R.string.db_category_7));
		cv.put("image", "i_nets");
		cv.put("syncId", "9eb01698-8af8-4024-8d84-5f714880b7e4");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
		
		cv.put("pk", 8);
		cv.put("name", _context.getString(R.string.db_category_8));
		cv.put("image", "i_others");
		cv.put("syncId", "ffffffff-c5fe-4e40-adb6-0befb68f0905");
		cv.put("modDate", now/4);
		cv.put("isDel", 0);
		db.insert("cat", null, cv);
				
		dataChanged();
        LogUtils.changeDataEvent(context, "New database filled");
	}
	
	/**
	 * Adds the category to the in-memory list before the insert, then stores the row id that
	 * insert returns as its pk.
	 */
	public static void addCategry(Context context, Category cat){
		data.categories.add(cat);
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", cat.name);
		cv.put("image", cat.image);
		cv.put("syncId", cat.syncId);
		cv.put("modDate", cat.modifyDate);
		cv.put("isDel", cat.isDeleted ? 1 : 0);
		cat.pk=(int)db.insert("cat", null, cv);
		dataChanged();
        LogUtils.changeDataEvent(context, "Category added");
	}
	
	public static void editCategory(Context context, Category cat) {
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", cat.name);
		cv.put("image", cat.image);
		cv.put("syncId", cat.syncId);
		cv.put("modDate", cat.modifyDate);
		cv.put("isDel", cat.isDeleted ? 1 : 0);
		db.update("cat", cv, "pk = "+cat.pk, null);
		dataChanged();
        LogUtils.changeDataEvent(context, "Category edited");
    }
	
	/**
	 * Name, login and description are encrypted with the profile password; the password is written
	 * as given, matching loadData, which keeps it encrypted in memory.
	 */
	public static void addItem(Context context, Item item){
		allItems=null; // обнулим закешированный массив всех строк
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", CryptoAesMaster.encrypt(context, item.name, data.profile.password));
		cv.put("login", CryptoAesMaster.encrypt(context, item.login, data.profile.password));
		cv.put("descr", CryptoAesMaster.encrypt(context, item.description, data.profile.password));
		cv.put("pass", item.password);
		cv.put("syncIdCat", item.syncIdCat);
		cv.put("addDate", item.date);
		cv.put("syncId", item.syncId);
		cv.put("modDate", item.modifyDate);
		cv.put("isDel", item.isDeleted ? 1 : 0);
		cv.put("fkcat", 0);
		item.pk=(int)db.insert("item", null, cv);
		dataChanged();
        LogUtils.changeDataEvent(context, "Item added");
	}
	
	/**
	 * Updates the row with pk = item.pk, encrypting the same three fields as addItem.
	 */
	public static void editItem(Context context, Item item) {
		allItems=null; // обнулим закешированный массив всех строк
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("name", CryptoAesMaster.encrypt(context, item.name, data.profile.password));
		cv.put("login", CryptoAesMaster.encrypt(context, item.login, data.profile.password));
		cv.put("descr", CryptoAesMaster.encrypt(context, item.description, data.profile.password));
		cv.put("pass", item.password);
		cv.put("syncIdCat", item.syncIdCat);
		cv.put("addDate", item.date);
		cv.put("syncId", item.syncId);
		cv.put("modDate", item.modifyDate);
		cv.put("isDel", item.isDeleted);
		db.update("item", cv, "pk = "+item.pk, null);
		dataChanged();
        LogUtils.changeDataEvent(context, "Item edited");
    }

	/**
	 * Each deleteItem call removes the item from cat.items, so the loop ends once the list is
	 * empty. The category is then removed from memory and kept in the database as a deleted row,
	 * which sync can still read.
	 */
	public static void deleteCategory(Context context, Category cat) {
		while (cat.items.size() > 0)
		{
			deleteItem(context, cat.items.get(0));		    
		}
		data.categories.remove(cat);
		cat.isDeleted = true;
		// Makes modifyDate strictly increase even when the clock is behind: with a stored 1000 and
		// a clock at 900 the result is 1001.
		cat.modifyDate = Math.max(new Date().getTime(), cat.modifyDate+1);
		editCategory(context, cat);
	}
	
	/**
	 * Soft delete: the row stays with isDel set, and name, description and password are blanked
	 * before it is written through editItem.
	 */
	public static void deleteItem(Context context, Item item) {
		allItems=null; // обнулим закешированный массив всех строк
		item.category.items.remove(item);
		item.isDeleted = true;
		item.name ="";
		item.description ="";
		item.password ="";	
		item.modifyDate = Math.max(new Date().getTime(), item.modifyDate+1);
		editItem(context, item);
	}
	
	/**
	 * Stores the current time in the profile's changed column, which dataLastModified reads back,
	 * then notifies Android backup and Dropbox sync.
	 */
	public static void dataChanged(){
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		if(db!=null){
	        ContentValues values = new ContentValues();
	        values.put("changed", (new Date()).getTime());
	        db.update("prof", values, null, null);
	        BackupManager.dataChanged("com.veltaza.passbook");
		}	

		LogicDropbox.dataHasBeenChanged(_context);
	}
	
	/**
	 * Returns 0 when there is no profile row or when any step throws.
	 */
	public static long dataLastModified()
	{		
		long changed = 0;
		try{
			SQLiteDatabase db=dbhelper.getReadableDatabase();
			if (db!=null){
				Cursor c = db.query("prof", new String[]{"changed"}, null, null, null, null, null);
				if (c != null)
				{
					if ((c.getCount() != 0) && (c.moveToFirst()))
					{
						changed = (long)c.getDouble(0);
					}
					c.close();
				}
			}
		} catch(Exception e){}
		return changed;
	}

	/**
	 * Orders categories by item count, most first. Collections.sort is stable, so ties keep the
	 * syncId order from loadData.
	 */
	public static void sortCategories() {
		Collections.sort(data.categories, new Comparator<Category>(){
			@Override
			public int compare(Category arg0, Category arg1) {
				if(arg0.items.size()>arg1.items.size()) return -1;
				if(arg0.items.size()<arg1.items.size()) return 1;
				return 0;
			}
		});
	}
	
	/**
	 * Reloads all data with the given password, then builds plain text of every non-empty
	 * category: one line per item with the name and, in parentheses, login and description when
	 * present, then a line with the password decrypted by the same password.
	 */
	public static String exportString(Context context, String password){
		Date nowt = new Date();
		String res=context.getString(R.string.app_name)+" "+nowt.toLocaleString()+"\n\n";
		data.profile.password=password;
		Logic.loadData(context);
		for(Category c: data.categories) if(c.items.size()>0){
			res+=c.name+":\n";
			for(int i=0; i<c.items.size(); i++){
				Item item = c.items.get(i);
				String descr=item.descriptionOneString().trim();
				String login=item.login.trim();
				if(login.length()>0){
					if(descr.length()>0)
						res+=context.getString(R.string.hint_name)+": "+item.name+" ("+login+" "+descr+")\n";
					else
						res+=context.getString(R.string.hint_name)+": "+item.name+" ("+login+")\n";
				}
				else{
					if(descr.length()>0)
						res+=context.getString(R.string.hint_name)+": "+item.name+" ("+descr+")\n";
					else
						res+=context.getString(R.string.hint_name)+": "+item.name+"\n";
				}
				res+=context.getString(R.string.hint_password)+": "+CryptoAesMaster.decrypt(context, item.password, password)+"\n";
			}
			res+="\n";
		}
		return res;
	}
	
	public static String backupPasswordString(Context context, String password){
		return context.getString(R.string.hint_password)+": "+password;
	}

	public static void closeDB() {
		try{
			dbhelper.getWritableDatabase().close();						
		} 
		catch(Exception e){}
	}
	
	/**
	 * Builds the generator alphabet from the four settings flags; when none is set, all four
	 * groups are used. Digits alone give 10 characters, and all four groups give 86.
	 */
	private static String getAlphabet(Context context){
		boolean gen2=LogicSettings.getGenerator2(context);
		boolean gen3=LogicSettings.getGenerator3(context);
		boolean gen4=LogicSettings.getGenerator4(context);
		boolean gen5=LogicSettings.getGenerator5(context);
		
		if (!(gen2 || gen3 || gen4 || gen5))
			gen2 = gen3 = gen4 = gen5 = true;
		
		String abc="";
		if (gen2)
			abc+="abcdefghijklmnopqrstuvwxyz";
		if (gen3)
			abc+="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		if (gen4)
			abc+="1234567890";
		if (gen5)
			abc+="@#$%&*-+()!:;/?,.{}[]<>=";
		return abc;
	}

	/**
	 * Picks each character uniformly from the alphabet with SecureRandom. The length comes from
	 * settings; a length of 0 or less gives an empty string.
	 */
	public static String generateNewPassword(Context context) {
		String abc=getAlphabet(context);
		SecureRandom r=new SecureRandom();
		int pas=LogicSettings.getGenerator1(context);
		String res="";
		for(int i=0; i<pas; i++){
			res+=abc.charAt(r.nextInt(abc.length()));
		}
		return res;
	}

	/**
	 * Stores the text and refreshes data.searchItems and data.categoriesOfSearchItems at once.
	 */
	public static void searchByText(String text){
		searchText=text;
		fillSearchArray();
	}
	
	/**
	 * Builds the cache only when it is null. If categories are not loaded yet, it stays an empty
	 * list until reset.
	 */
	private static void fillAllArray(){
		if(allItems==null){
			allItems=new ArrayList<Item>();
			if(data.categories==null)
				return;
			for(Category cc: data.categories)
				allItems.addAll(cc.items);
			Collections.sort(allItems, new Comparator<Item>(){
				@Override
				public int compare(Item arg0, Item arg1) {
					// Orders by name, then login, then description, and finally by pk, so equal
					// texts still get a fixed order.
					int k=arg0.name.compareTo(arg1.name);
					if(k==0){
						k=arg0.login.compareTo(arg1.login);
						if(k==0){
							k=arg0.description.compareTo(arg1.description);
							if(k==0){
								if(arg0.pk>arg1.pk)
									k=1;
								else k=-1;
							}
						}
					}
					return k;
				}
			});
		}
	}
	
	private static void fillSearchArray(){
		fillAllArray();
		if(searchText==null) searchText="";
		// Empty text shows every item, or only those in data.category when one is selected, with
		// all categories listed.
		if(searchText.length()==0){
			if(data.category==null)
				data.searchItems=allItems;
			else{
				ArrayList<Item> tt=new ArrayList<Item>();
				for(Item ii: allItems)
					if(ii.category==data.category)
						tt.add(ii);
				data.searchItems=tt;
			}
			data.categoriesOfSearchItems=data.categories;
		}
		else{
			ArrayList<Item> tt=new ArrayList<Item>();
			ArrayList<Category> tc=new ArrayList<Category>();
			
			// Keywords are split on single spaces and lowercased. Every keyword must be found
			// inside some word of the name, login or description, so "mail home" matches the name
			// "Home mail".
			String[] keywords = searchText.toLowerCase(Locale.getDefault()).split(" ");
			
			for(Item iii: allItems){
				if(ItemContainsSearchText(iii, keywords) && (data.category==null || data.category==iii.category)){
					tt.add(iii);
					// Categories are collected in the order their first match appears in the
					// sorted list, each one once.
					if(!tc.contains(iii.category))
						tc.add(iii.category);
				}
			}				
			data.searchItems=tt;
			data.categoriesOfSearchItems=tc;			
		}
	}
	
	/**
	 * A keyword is tried against name words, then login words, then description words. The outer
	 * loop stops at the first keyword that matches nothing, which returns false.
	 */
	private static boolean ItemContainsSearchText(Item i, String[] keywords){
		String s1 = i.name;
		String[] name =  s1.split(" ");
		
		s1 = i.descriptionOneString();
		String[] descr =  s1.split(" ");
		
		s1 = i.login;
		String[] login =  s1.split(" ");
		
		boolean contain = true;
		
		for (int k = 0; ((k < keywords.length) && contain); k++) 
		{
			contain = false;
			for (int s =0; s < name.length; s++ )
			{
				if (name[s].toLowerCase(Locale.getDefault()).contains(keywords[k]))
				{
					contain = true;
					break;
				}				
			}
			if (!contain) {	
				for (int s =0; s < login.length; s++ )
					if (login[s].toLowerCase(Locale.getDefault()).contains(keywords[k]))
					{
						contain = true;
					}
			}		
			if (!contain) {	
				for (int s =0; s < descr.length; s++ )
					if (descr[s].toLowerCase(Locale.getDefault()).contains(keywords[k]))
					{
						contain = true;
					}
			}
		}	
		return contain;
	}
	
	/**
	 * Returns every category row as stored, deleted ones included, ordered by syncId. A null
	 * database argument falls back to the helper's readable database, so a caller can pass one it
	 * already has open.
	 */
	public static ArrayList<Category> getEncriptedCategoryArray(SQLiteDatabase dbS) {
		SQLiteDatabase db = dbS;
		if (db == null)
			db = dbhelper.getReadableDatabase();
		
		ArrayList<Category> list;
		list =  new ArrayList<Category>();		
        Cursor cur = db.query("cat", 
        		new String[]{"pk", "name", "image", "syncId", "modDate", "isDel"}, 
        		null, null, null, null, "syncId ASC");
            
        while(cur.moveToNext()){
        	Category cat = new Category(cur.getInt(0), 
        			cur.getString(1), 
        			cur.getString(2), 
        			cur.getString(3), 
        			(long) cur.getDouble(4), 
        			cur.getInt(5) != 0); 
        	list.add(cat);
        }		
		cur.close();  
		return list;
	}

	/**
	 * Returns every stored item row, deleted ones included, without decrypting. Older schemas lack
	 * the login column, so the query has 9 columns instead of 10.
	 */
	public static ArrayList<Item> getEncriptedItemsArray(SQLiteDatabase dbS, int dbVersion) {
		boolean loginColumnAdded = dbVersion >= LogicUpdateDB.DB_VERSION_WHEN_LOGIN_ADDED;
		SQLiteDatabase db = dbS;
		if (db == null)
			db = dbhelper.getReadableDatabase();

		ArrayList<Item> list;
		list =  new ArrayList<Item>();
        
		String[] columns_list = new String[loginColumnAdded ? 10 : 9]; 
		columns_list[0]="pk";
		columns_list[1]="name";
		columns_list[2]="descr";
		columns_list[3]="pass";
		columns_list[4]="syncIdCat";
		columns_list[5]="addDate";
		columns_list[6]="syncId";
		columns_list[7]="modDate";
		columns_list[8]="isDel";
		if (loginColumnAdded)
		  columns_list[9]="login";
			
         Cursor cur = db.query("item", 
        		 columns_list, 
        		null, null, null, null, "syncId ASC");
            
        while(cur.moveToNext()){
        	Item item = new Item(cur.getInt(0), 
        			cur.getString(1),
        			loginColumnAdded ? cur.getString(9) : CryptoAesMasterV1.encrypt("", data.profile.password),
        			cur.getString(2),
        			cur.getString(3), 
        			cur.getString(4), 
        			cur.getString(5), 
        			cur.getString(6), 
        			(long) cur.getDouble(7),
        			cur.getInt(8) != 0);
        	list.add(item);
        }		
		cur.close();       
		return list;
	}

	/**
	 * Inserts the category exactly as given and sets its pk from the insert; the return value is 1
	 * whether or not the insert succeeds.
	 */
	public static int addEncriptedCategry(Category cat) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", cat.name);
		cv.put("image", cat.image);
		cv.put("syncId", cat.syncId);
		cv.put("modDate", cat.modifyDate);
		cv.put("isDel", cat.isDeleted ? 1 : 0);
		cat.pk = (int) db.insert("cat", null, cv);
		return 1;
	}

	/**
	 * Finds the row by syncId rather than pk and leaves syncId itself unchanged; returns the
	 * number of rows updated, so 0 means no such syncId.
	 */
	public static int editEncriptedCategory(Category cat) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", cat.name);
		cv.put("image", cat.image);
		cv.put("modDate", cat.modifyDate);
		cv.put("isDel", cat.isDeleted ? 1 : 0);
		return db.update("cat", cv, "syncId = ?", new String[]{String.valueOf(cat.syncId)});
	}

	/**
	 * Inserts the item's values as given, with no encryption step, and sets pk from the insert
	 * result.
	 */
	public static int addEncriptedItem(Item item) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", item.name);
		cv.put("login", item.login);
		cv.put("descr", item.description);
		cv.put("pass", item.password);
		cv.put("syncIdCat", item.syncIdCat);
		cv.put("addDate", item.date);
		cv.put("syncId", item.syncId);
		cv.put("modDate", item.modifyDate);
		cv.put("isDel", item.isDeleted);
		cv.put("fkcat", 0);
		item.pk = (int) db.insert("item", null, cv);
		return 1;
	}

 
	/**
	 * Updates by syncId like editEncriptedCategory and returns the number of rows changed.
	 */
	public static int editEncriptedItem(Item item) {
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", item.name);
		cv.put("login", item.login);
		cv.put("descr", item.description);
		cv.put("pass", item.password);
		cv.put("syncIdCat", item.syncIdCat);
		cv.put("addDate", item.date);
		cv.put("modDate", item.modifyDate);
		cv.put("isDel", item.isDeleted);
		return db.update("item", cv, "syncId = ?", new String[]{String.valueOf(item.syncId)});
	}

}
