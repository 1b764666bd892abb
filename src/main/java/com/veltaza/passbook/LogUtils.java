/*
 * Writes the app's audit events as fixed log4j messages, at info level and at error for failures.
 * Callers either pass a Logger or pass a Context, from which data.getLogger supplies one. Password
 * events never include the password text. Instead get_password_info adds three short SHA-1
 * prefixes salted with a random id, which is created once and kept in the "logger" preferences, so
 * attempts can be compared across log lines.
 */
package com.veltaza.passbook;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.log4j.Logger;

public class LogUtils {
	public static void login_success(Context context, Logger logger, String password){
		// The no-data flag here comes from MasterPasswordLogic.isPasswordValid(""), whereas
		// password changes and creations set it when the entered password is empty.
		logger.info("Login succeeded. " + get_password_info(context, password, MasterPasswordLogic.isPasswordValid("")));
	}

	public static void login_not_success(Context context, Logger logger, String password){
		logger.info("Login failed. " + get_password_info(context, password, MasterPasswordLogic.isPasswordValid("")));
	}

	public static void password_change(Context context, Logger logger, String password){
		logger.info("Password changed. " +  get_password_info(context, password, (password.length() == 0)));
	}

	public static void password_create(Context context, Logger logger, String password){
		logger.info("Password created. " +  get_password_info(context, password, (password.length() == 0)));
	}

	public static void data_clean(Logger logger){
		logger.info("Critical action: clean data");
	}
	
	public static void sync_data_start(Logger logger){
		logger.info("Dbx sync data start");
	}

	public static void sync_data_error_state_disconnected(Logger logger){
		logger.info("Dbx sync data error (state = disconnected)");
	}
	public static void sync_data_turn_on_off(Logger logger, boolean on){
		logger.info("Dbx sync data turned" + (on? " on":" off"));
	}
	
	public static void diagnostic_data_sent(Logger logger){
		logger.info("Diagnostic data sent");
	}
	
	public static void sync_data_finish(Context context){
		Logger logger = data.getLogger(context);
		// Nothing is written when the lookup returns null.
		if (logger != null)
			logger.info("Dbx sync data finish");
	}

	public static void sync_data_stop(Context context){
		Logger logger = data.getLogger(context);
		logger.info("Dbx sync data stop");
	}
	
	public static void sync_data_continue(Context context){
		Logger logger = data.getLogger(context);
		logger.info("Dbx sync data continue");
	}
	
	public static void sync_data_send(Context context){
		Logger logger = data.getLogger(context);
		logger.info("Dbx sync data send");
	}
	
	public static void sync_data_send_finish(Context context){
		Logger logger = data.getLogger(context);
		logger.info("Dbx sync data sent");
	}
	
	public static void syncDataEvent(Context context, String message){
		Logger logger = data.getLogger(context);
		logger.info("DataSync: " + message);
	}
	
	public static void changeDataEvent(Context context, String message){
		Logger logger = data.getLogger(context);
		logger.info("DataChange: " + message);
	}

	public static void backup_restored(Logger logger){
		logger.info("Backup restored");
	}

	public static void biometric_failed(Logger logger, String msg){
		logger.info("Biometric failed. " + msg);
	}

	public static void biometric_failed(Logger logger, String msg, int code){
        // For example, code 7 with text "Canceled" logs "Biometric failed. Error code: 7, error
        // text: Canceled".
        String code_msg = "Biometric failed. " + "Error code: " + Integer.valueOf(code).toString() + ", error text: " + msg;
		logger.info(code_msg);
	}

	public static void lock_application(Context context, String reason){
		Logger logger = data.getLogger(context);
		logger.info("Lock app. Reason: " + reason);
	}

	public static void customText(Context context, String message){
		Logger logger = data.getLogger(context);
		logger.info("Event: " + message);
	}
	
	public static void show_rate_app(Logger logger){
		logger.info("Show rate-app dialog");
	}
	
	public static void showRateAppFailed(Context context, String message){
		Logger logger = data.getLogger(context);
		logger.error("Failed to show rate-app dialog: " + message);
	}

	public static void encryption_exception(Context context, Exception e){
		Logger logger = data.getLogger(context);
		logger.error("Encryption exception: " + e.getMessage());
	}

	public static void decryption_exception(Context context, Exception e){
		Logger logger = data.getLogger(context);
		logger.error("Decryption exception: " + e.getMessage());
	}
	
	public static void encryption_custom_text(Context context, String message){
		Logger logger = data.getLogger(context);
		logger.info("Crypto: " + message);
	}
	
	private static String get_password_info(Context context, String password, boolean no_data){
		SharedPreferences sp = get_preferences(context);
		String random_uuid = sp.getString("login_random_uuid", null);
		// The id is made on first use and stored, so every later message from this install uses
		// the same salt.
		if (random_uuid == null) {
			random_uuid = Util.generateUUID();
			save_preferences(sp, "login_random_uuid", random_uuid);
		}

		// The three hashes cover the id alone, the id plus the password, and the id plus the
		// password length; for "abc" the last one hashes the id followed by "3". Each keeps only
		// its first four characters, so sha1Hash must return at least four.
		String password_info = "Attempt hash: " + Util.sha1Hash(random_uuid).substring(0, 4);
		password_info += " " + Util.sha1Hash(random_uuid + password).substring(0, 4);
		password_info += " " + Util.sha1Hash(random_uuid + Integer.valueOf(password.length()).toString()).substring(0, 4);

		// Appended as a separate trailing word, so entries with and without the flag keep the same
		// three hash fields.
		if (no_data)
			password_info += " " + "no-data";

		return password_info;
	}

	private static SharedPreferences get_preferences(Context context){
		return context.getSharedPreferences("logger", Context.MODE_PRIVATE);
	}

	private static void save_preferences(SharedPreferences preferences, String tag, String value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(tag, value);
		// commit writes synchronously, so the new id is on disk before the message that uses it is
		// built.
		editor.commit();
	}
}
