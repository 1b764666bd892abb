/*
 * Creates the app's SQLite schema of three tables (cat, item, prof) the first time the database
 * file is opened, and records in the "settings_db" preferences which schema version that was.
 * Either constructor picks the file; onCreate builds the tables and then saves the version, and
 * getDBVersion reads it back. onUpgrade is empty, so raising DATABASE_VERSION alters no tables.
 */
package com.veltaza.passbook.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltaza.passbook.LogicUpdateDB;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Public and not final, so it can be reassigned, and the one-argument constructor opens
	 * whatever name it holds at that moment.
	 */
	public static String DATABASE_NAME = "PB.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Only the application context is kept, so the helper does not hold on to the Activity that
	 * created it.
	 */
	private Context app_context;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		app_context = context.getApplicationContext();
	}

	/**
	 * dbpath goes to SQLiteOpenHelper as the database name, so an absolute path opens a file at
	 * that location instead of the default.
	 */
	public DbHelper(String dbpath, Context context) {
		super(context, dbpath, null, DATABASE_VERSION);
		app_context = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE cat (" + "pk INTEGER PRIMARY KEY, " + "name TEXT, "
				+ "image INTEGER DEFAULT 0, " + "syncId TEXT, " + "modDate REAL DEFAULT 0, "
				+ "isDel INTEGER DEFAULT 0" + ");");

		db.execSQL("CREATE TABLE item ("
				+ "pk INTEGER PRIMARY KEY, "
				+ "name TEXT, "
				+ "pass TEXT, "
				+ "descr TEXT, "
				+ "fkcat INTEGER NOT NULL, "
				+ "addDate TEXT, "
				+ "syncIdCat TEXT, "
				+ "syncId TEXT, "
				+ "modDate REAL DEFAULT 0, "
				+ "isDel INTEGER DEFAULT 0, " + "login TEXT);");

		// The prof table alone uses AUTOINCREMENT, so its pk values are never reused after a row
		// is deleted.
		db.execSQL("CREATE TABLE prof (pk INTEGER PRIMARY KEY AUTOINCREMENT" + ", name TEXT" + ", pass TEXT"
				+ ", hint TEXT" + ", dbver INTEGER DEFAULT 0"
				+ ", changed REAL DEFAULT 0);");

		// Runs only when the file is first created, so the stored version is the one current at
		// creation, not at later opens.
		saveDBVersion(app_context);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public static int getDBVersion(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("settings_db", Context.MODE_PRIVATE);
		// When nothing was ever stored, the current version is returned, so the database reads as
		// up to date.
		return preferences.getInt("created_db_version", LogicUpdateDB.actualDBVersion());
	}
	
	private static void saveDBVersion(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences("settings_db", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("created_db_version", LogicUpdateDB.actualDBVersion());
		// commit writes synchronously, so the value is on disk before onCreate returns.
		editor.commit();
	}
}
