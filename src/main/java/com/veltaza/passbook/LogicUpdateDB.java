/*
 * Upgrades the local password database in steps, from whatever schema version the loaded profile
 * records up to version 8. updateIfNeed runs a chain of if-blocks in ascending order. Each block
 * changes tables or re-encrypts rows, writes the next number to prof.dbver and raises
 * data.profile.dbVersion in memory, so the next block matches and one call can go from 1 to 8. The
 * profile and its plain master password must already be loaded in data.profile. The db_great_1
 * preference flag and isCurrentVerion_1 let callers detect a version-1 database, whose prof table
 * has no dbver column.
 */
package com.veltaza.passbook;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltaza.passbook.db.DbHelper;
import com.veltaza.passbook.sync.LogicDropbox;

import java.util.Date;

public class LogicUpdateDB {
	/**
	 * The version-6 block adds the item.login column and writes version 7, so a database below
	 * this version has no login column.
	 */
	public static final int DB_VERSION_WHEN_LOGIN_ADDED = 7;
	/**
	 * Mixed into the SHA-1 inputs of item and category sync ids, so changing it changes every id
	 * derived from now on.
	 */
	static final String SYNC_ID_SALT = "*la@N\u0436(=\u0401zQ_:.\u0440:))";

    /**
     * Returns true unless the flag is set or prof already has a dbver column and at least one row.
     * So a prof table that has dbver but no rows still counts as version 1.
     */
    public static boolean isCurrentVerion_1(Context context, DbHelper db) {
        SharedPreferences settings = context.getSharedPreferences("db", Context.MODE_PRIVATE);
        if (settings.getBoolean("db_great_1", false))
            return false;
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM prof LIMIT 1", null);
        if (c.getColumnIndex("dbver") != -1 && c.getCount() > 0) {
            c.close();
            return false;
        }
        c.close();
        return true;
    }

    public static void setCurrentVersionGreate_1(Context context){
        SharedPreferences settings = context.getSharedPreferences("db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("db_great_1", true);
        editor.commit();
    }

    /**
     * Clears the flag, so isCurrentVerion_1 falls back to inspecting the prof table.
     */
    public static void setCurrentVersionMayBe_1(Context context){
        SharedPreferences settings = context.getSharedPreferences("db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("db_great_1", false);
        editor.commit();
    }

    /**
     * Does nothing when no profile is loaded, because every step reads data.profile for the
     * password, primary key and current version.
     */
    public static void updateIfNeed(Context context, DbHelper db){
        if (data.profile == null)
            return;

		// Set to true once a backup is taken during this call. Blocks 4 to 7 then skip their own
		// backup, and if createBackup returns false the next block tries again.
		Boolean backupCreated = false;
        if (data.profile.dbVersion == 1){
            //update from version 1
            SQLiteDatabase dbw = db.getWritableDatabase();
            dbw.beginTransaction();

            // After these columns exist, isCurrentVerion_1 sees dbver and stops reporting version
            // 1 once prof has a row.
            dbw.execSQL("ALTER TABLE prof ADD COLUMN dbver INTEGER DEFAULT 0");
            dbw.execSQL("ALTER TABLE prof ADD COLUMN changed REAL DEFAULT 0");

            setCurrentVersionGreate_1(context);

            //encrypt items for new version
            Cursor c = dbw.query("item", new String[] {"pk", "name", "descr", "pass"}, null, null, null, null, null);
            ContentValues cvItem = new ContentValues();
            String password = data.profile.password;
            // Name and descr are encrypted with AES v1 as read. The DES-encrypted pass is
            // decrypted first and then encrypted with AES v1. cvItem is reused, but all three keys
            // are overwritten on each row.
            while (c.moveToNext()) {
                String encriptedName = CryptoAesMasterV1.encrypt(c.getString(1), password);
                cvItem.put("name", encriptedName);
                String encriptedDescr = CryptoAesMasterV1.encrypt(c.getString(2), password);
                cvItem.put("descr", encriptedDescr);
                String decriptedPass = CryptoDesMaster.decrypt(c.getString(3), password);
                String encriptedPass = CryptoAesMasterV1.encrypt(decriptedPass, password);
                cvItem.put("pass", encriptedPass);

                dbw.update("item", cvItem, "pk = '"+c.getString(0)+"'", null);
            }
            c.close();

            //add encriptedPassword for profile
            ContentValues cvProf = new ContentValues();
            // The profile's check value is the constant "password" encrypted with the master
            // password; isPasswordValid decrypts it and compares it with that constant.
            data.profile.encriptedPassword = CryptoAesMasterV1.encrypt("password", password);
            cvProf.put("pass", data.profile.encriptedPassword);
            cvProf.put("dbver", 2);

            dbw.update("prof", cvProf, "pk = "+data.profile.pk, null);
            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            data.profile.dbVersion = 2;
        }
		if (data.profile.dbVersion == 2){
			//update from version 2
			LogicBackup.createBackup(context, true);
			backupCreated = true;

            SQLiteDatabase dbw = db.getWritableDatabase();
            dbw.beginTransaction();

			dbw.execSQL("ALTER TABLE item ADD COLUMN syncId TEXT");
			dbw.execSQL("ALTER TABLE item ADD COLUMN syncIdCat TEXT");
			dbw.execSQL("ALTER TABLE item ADD COLUMN modDate REAL DEFAULT 0");
			dbw.execSQL("ALTER TABLE item ADD COLUMN isDel INTEGER DEFAULT 0");
			dbw.execSQL("ALTER TABLE cat ADD COLUMN syncId TEXT");
			dbw.execSQL("ALTER TABLE cat ADD COLUMN modDate REAL DEFAULT 0");
			dbw.execSQL("ALTER TABLE cat ADD COLUMN isDel INTEGER DEFAULT 0");

			Cursor c = dbw.query("item", new String[] {"pk", "name", "descr", "pass"}, null, null, null, null, null);
			String password = data.profile.password;
			ContentValues cvItem = new ContentValues();
			while (c.moveToNext()) {
                // The stored pass value is encrypted once more with AES v1 and joined with the
                // salt and the stored name and descr, which are the AES v1 values written by the
                // version-1 step. The result is hashed into the item's syncId.
                String syncId = Util.sha1Hash(CryptoAesMasterV1.encrypt(c.getString(3), password) + SYNC_ID_SALT + c.getString(1) + c.getString(2));
				cvItem.put("syncId", syncId);

				dbw.update("item", cvItem, "pk=" + c.getInt(0), null);
			}
			c.close();

			Cursor cCat = dbw.query("cat", new String[] {"pk", "name", "image"}, null, null, null, null, null);
			ContentValues cvCat = new ContentValues();
			ContentValues cvItem2 = new ContentValues();
			// A single value computed once, so every category gets the same modDate.
			long time = new Date().getTime() / 2;
			cvCat.put("modDate", time);
			while (cCat.moveToNext()) {
                // Built-in categories get fixed ids and any other category gets a hash, so
                // matching categories on different installations share one id.
                String syncId = getCategorySyncId(cCat.getString(1), cCat.getString(2));
				cvCat.put("syncId", syncId);

                dbw.update("cat", cvCat, "pk=" + cCat.getInt(0), null);

                //update item.syncIdCat
                cvItem2.put("syncIdCat", syncId);
                // Items in this category get the same id in syncIdCat, so each item can reach its
                // category through the sync id as well as through fkcat.
                dbw.update("item", cvItem2, "fkcat="+cCat.getInt(0), null);
            }
			cCat.close();

            //set new version of db
            ContentValues cvProf = new ContentValues();
            cvProf.put("dbver", 3);
            dbw.update("prof", cvProf, "pk = "+data.profile.pk, null);

            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            data.profile.dbVersion = 3;
		}
		if (data.profile.dbVersion == 3) {
			SQLiteDatabase dbw = db.getWritableDatabase();
			dbw.beginTransaction();

			ContentValues cvItem = new ContentValues();

			// Only the pass column is revisited. Null values, and values whose decryption differs
			// from the stored text, are left unchanged.
			Cursor c = dbw.query("item", new String[]{"pk", "pass"}, null, null, null, null, null);
			while (c.moveToNext()) {
				String encryptedPass = c.getString(1);
				if (encryptedPass != null) {
					//a value that decryption leaves unchanged is stored as plain text
					if (encryptedPass.compareTo(CryptoAesMasterV1.decrypt(encryptedPass, data.profile.password))==0) {
						String encryptedPass2 = CryptoAesMasterV1.encrypt(encryptedPass, data.profile.password);
						cvItem.put("pass", encryptedPass2);
						dbw.update("item", cvItem, "pk=" + c.getInt(0), null);
					}
				}
			}
			c.close();

			//set new version of db
			ContentValues cvProf = new ContentValues();
			cvProf.put("dbver", 4);
			dbw.update("prof", cvProf, "pk = " + data.profile.pk, null);

			dbw.setTransactionSuccessful();
			dbw.endTransaction();
			data.profile.dbVersion = 4;
		}
		// This step takes a backup and raises the version only; no table changes.
		if (data.profile.dbVersion == 4) {
			if (!backupCreated)
				backupCreated = LogicBackup.createBackup(context, true);

			SQLiteDatabase dbw = db.getWritableDatabase();

			//set new version of db
			ContentValues cvProf = new ContentValues();
			cvProf.put("dbver", 5);
			dbw.update("prof", cvProf, "pk = " + data.profile.pk, null);
			data.profile.dbVersion = 5;

		}
		if (data.profile.dbVersion == 5) {
			if (!backupCreated)
				backupCreated = LogicBackup.createBackup(context, true);

			SQLiteDatabase dbw = db.getWritableDatabase();

			//update all categories
			ContentValues cvCat = new ContentValues();
			// Categories that still carry the old fixed id are moved to the id that
			// getCategorySyncId returns for Others.
			cvCat.put("syncId", "ffffffff-c5fe-4e40-adb6-0befb68f0905");
			dbw.update("cat", cvCat, "syncId = '01c11cde-c5fe-4e40-adb6-0befb68f0905'", null);

			//update item.syncIdCat
			ContentValues cvItem2 = new ContentValues();
			cvItem2.put("syncIdCat", "ffffffff-c5fe-4e40-adb6-0befb68f0905");
			// Items are moved to the same new id, so they stay linked to their category.
			dbw.update("item", cvItem2, "syncIdCat = '01c11cde-c5fe-4e40-adb6-0befb68f0905'", null);

			//set new version of db
			ContentValues cvProf = new ContentValues();
			cvProf.put("dbver", 6);
			dbw.update("prof", cvProf, "pk = " + data.profile.pk, null);
			data.profile.dbVersion = 6;
		}
		if (data.profile.dbVersion == 6) {
			if (!backupCreated)
				backupCreated = LogicBackup.createBackup(context, true);

			SQLiteDatabase dbw = db.getWritableDatabase();
			dbw.beginTransaction();

			dbw.execSQL("ALTER TABLE item ADD COLUMN login TEXT");

			// Written inside the same transaction as the ALTER, so the new column and the version
			// number are committed together.
			setDbVersion(dbw, 7);

			dbw.setTransactionSuccessful();
			dbw.endTransaction();
			data.profile.dbVersion = 7;
		}
        if (data.profile.dbVersion == 7) {
            if (!backupCreated)
                backupCreated = LogicBackup.createBackup(context, true);

			//initialize the dropbox client
			LogicDropbox.getDbxClient(context);


            SQLiteDatabase dbw = db.getWritableDatabase();

			dbw.beginTransaction();

            Cursor c = dbw.query("item", new String[]{"pk", "pass", "name", "descr", "login"}, null, null, null, null, null);
            ContentValues cvItem = new ContentValues();
            // Each of the four text columns is decrypted with AES v1 and encrypted again with
            // CryptoAesMaster. Null columns, such as a login that was never set, stay null.
            while (c.moveToNext()) {
                String encryptedPassAesV1 = c.getString(1);
                String encryptedPassV2 = reencryptFromAesV1toV2(context, encryptedPassAesV1);

                String encryptedNameAesV1 = c.getString(2);
                String encryptedNameV2 = reencryptFromAesV1toV2(context, encryptedNameAesV1);

                String encryptedDescrAesV1 = c.getString(3);
                String encryptedDescrV2 = reencryptFromAesV1toV2(context, encryptedDescrAesV1);

                String encryptedLoginAesV1 = c.getString(4);
                String encryptedLoginV2 = reencryptFromAesV1toV2(context, encryptedLoginAesV1);

				cvItem.put("pass", encryptedPassV2);
				cvItem.put("name", encryptedNameV2);
				cvItem.put("descr", encryptedDescrV2);
				cvItem.put("login", encryptedLoginV2);
                dbw.update("item", cvItem, "pk=" + c.getInt(0), null);
            }
            c.close();


			// From version 8 the profile stores a salt and hashes instead of ciphertext. The salt
			// comes from the saved Dropbox email when there is one, otherwise from 20 random
			// bytes.
			data.profile.encriptedPassword = MasterPasswordLogic.encryptPassword(context, data.profile.password, 8);

			ContentValues cvProf = new ContentValues();
			cvProf.put("pass", data.profile.encriptedPassword);
			cvProf.put("dbver", 8);
			dbw.update("prof", cvProf, "pk = " + data.profile.pk, null);

            dbw.setTransactionSuccessful();
            dbw.endTransaction();
            data.profile.dbVersion = 8;
        }
    }

    /**
     * Returns null for null input, so optional columns keep no value instead of getting an
     * encrypted empty string. The key is the master password in data.profile.
     */
    private static String reencryptFromAesV1toV2(Context context, String encriptedV1) {
        if (encriptedV1 == null)
            return null;

        String password = data.profile.password;
        String decryptedV1 = CryptoAesMasterV1.decrypt(encriptedV1, password);
        String encryptedV2 = CryptoAesMaster.encrypt(context, decryptedV1, password);

        return encryptedV2;
    }

	/**
	 * Writes only the prof row of the loaded profile; any transaction is opened and ended by the
	 * caller.
	 */
	private static void setDbVersion(SQLiteDatabase dbw, int dbVersion) {
		ContentValues cvProf = new ContentValues();
		cvProf.put("dbver", dbVersion);
		dbw.update("prof", cvProf, "pk = " + data.profile.pk, null);
	}

    /**
     * Must match the last version that updateIfNeed writes. Raising it without adding a block
     * leaves databases stopping at 8.
     */
    public static int actualDBVersion(){
            return 8; //update also if you add new columns
    }

    /**
     * Matches on icon first and then on the name in any of the listed languages. For example,
     * i_comp with "Computer" or "Компьютер" gives the same id, so a built-in category created
     * under different locales syncs as one. Both arguments must be non-null, since compareTo is
     * called on each.
     */
    private static String getCategorySyncId(String categoryName, String icon){
		if (icon.compareTo("i_mail") == 0) {
			if (categoryName.compareTo("E-mail") == 0){
				return "5e42ddb5-4fb7-4617-be0e-cb21b35f7185";
			}
		} else if (icon.compareTo("i_comp") == 0) {
			if (categoryName.compareTo("Computer") == 0){
				return "92668403-ac44-4429-91c9-da1ae710aa1f";
			}
			else if (categoryName.compareTo("Компьютер") == 0){
				return "92668403-ac44-4429-91c9-da1ae710aa1f";
			}
		} else if (icon.compareTo("i_forums") == 0) {
			if (categoryName.compareTo("Websites") == 0){
				return "69fa96ab-eda1-406f-86c3-66fe5fd2ba8e";
			}
			else if (categoryName.compareTo("Веб-сайты") == 0){
				return "69fa96ab-eda1-406f-86c3-66fe5fd2ba8e";
			}
			else if (categoryName.compareTo("Webseiten") == 0){
				return "69fa96ab-eda1-406f-86c3-66fe5fd2ba8e";
			}
		} else if (icon.compareTo("i_socnet") == 0) {
			if (categoryName.compareTo("Social networks") == 0){
				return "d9e5883e-29c3-49d4-873b-b13aee3803e2";
			}
			else if (categoryName.compareTo("Социальные сети") == 0){
				return "d9e5883e-29c3-49d4-873b-b13aee3803e2";
			}
			else if (categoryName.compareTo("Soziale Netzwerke") == 0){
				return "d9e5883e-29c3-49d4-873b-b13aee3803e2";
			}
		} else if (icon.compareTo("i_sim") == 0) {
			if (categoryName.compareTo("Pin codes") == 0){
				return "9d51b4e2-80a5-421f-ace7-47ac95b25a60";
			}
			else if (categoryName.compareTo("ПИН-коды") == 0){
				return "9d51b4e2-80a5-421f-ace7-47ac95b25a60";
			}
			else if (categoryName.compareTo("Pin-Codes") == 0){
				return "9d51b4e2-80a5-421f-ace7-47ac95b25a60";
			}
		} else if (icon.compareTo("i_nets") == 0) {
			if (categoryName.compareTo("Networks") == 0){
				return "9eb01698-8af8-4024-8d84-5f714880b7e4";
			}
			else if (categoryName.compareTo("Сети") == 0){
				return "9eb01698-8af8-4024-8d84-5f714880b7e4";
			}
			else if (categoryName.compareTo("Netzwerke") == 0){
				return "9eb01698-8af8-4024-8d84-5f714880b7e4";
			}
		} else if (icon.compareTo("i_others") == 0) {
			if (categoryName.compareTo("Others") == 0){
				return "ffffffff-c5fe-4e40-adb6-0befb68f0905";
			}
			else if (categoryName.compareTo("Прочее") == 0){
				return "ffffffff-c5fe-4e40-adb6-0befb68f0905";
			}
			else if (categoryName.compareTo("Sonstiges") == 0){
				return "ffffffff-c5fe-4e40-adb6-0befb68f0905";
			}
		}
        // Fallback for user categories and for renamed built-ins, such as i_mail with a name other
        // than "E-mail". The same name and icon give the same id on every installation.
        return Util.sha1Hash(categoryName+ icon + SYNC_ID_SALT );
    }

}
