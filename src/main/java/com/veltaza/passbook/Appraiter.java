/*
 * Decides when to ask the user to rate the app and opens its store listing. When
 * Util.IS_GOOGLEPLAY_STORE is false, likeIfNeed logs that and opens the web listing on every call.
 * Otherwise it keeps a call counter and the last call time in the "LikeSettings" preferences, and
 * shows a three-button dialog once the counter reaches countShow. The dialog's buttons open the
 * market listing, reset the counter so the prompt comes back later, or do nothing.
 */
package com.veltaza.passbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

import org.apache.log4j.Logger;

public class Appraiter {
	/**
	 * Number of counted calls before the dialog appears: calls that see counts 0 to 3 only
	 * increment, and the fifth call sees 4 and shows it.
	 */
	final static int countShow = 4;
	public static void likeIfNeed(Activity context, Logger logger) {
		if (!Util.IS_GOOGLEPLAY_STORE) {
			LogUtils.showRateAppFailed(context , "Not Google Play");
			showAndroidApiRateDialog(context);
			return;
		}
		final SharedPreferences prefs = context.getSharedPreferences("LikeSettings", Context.MODE_PRIVATE);
	    int count = prefs.getInt("Count", 0);
	    long time = prefs.getLong("Time", 0);
	    long now = new Date().getTime();
	    // A call within one minute of the last counted one, before or after it, is ignored and not
	    // counted, so quick repeats cannot push the counter along.
	    if (Math.abs(time - now) <= 60000) {
	    	return;
	    }
	    // After the dialog the stored count is 5, so every later call stops here unless "not now"
	    // has reset it.
	    if (count > countShow)
	    	return;
	    
	    if (count == countShow){
	    	LogUtils.show_rate_app(logger);
	    	showLikeDialog(context);
	    }
	  
	    // This runs as soon as show returns, without waiting for a click, so the stored 5 is
	    // written before a later "not now" click overwrites it with 0.
	    count ++;
	    SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("Count", count);
		edit.putLong("Time", now);
		edit.commit();
	}
	
	private static void showLikeDialog(final Context context) {
		final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		builderSingle.setMessage(context.getString(R.string.applike_like_app_please));
		builderSingle.setPositiveButton(context.getString(R.string.button_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// If no app handles market: links, the catch falls back to the https listing;
					// the cast there holds because likeIfNeed passes an Activity.
					Intent googleplay = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.veltaza.passbook"));
					context.startActivity(googleplay);
				}
				catch (ActivityNotFoundException e) {
					LogUtils.showRateAppFailed(context , "Activity not found");
					showAndroidApiRateDialog((Activity)context);
				}
			}
		});
		
		builderSingle.setNeutralButton(context.getString(R.string.applike_not_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final SharedPreferences prefs = context.getSharedPreferences("LikeSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("Count", 0);
				edit.commit();
			}
		});

		builderSingle.setNegativeButton(context.getString(R.string.button_no), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        }
		});
		// Because the dialog is non-cancelable, it closes only through one of its three buttons.
		builderSingle.setCancelable(false);
		builderSingle.show();
		
	}
	
	private static void showAndroidApiRateDialog(Activity context) {
		try {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.veltaza.passbook"));
			context.startActivity(web);
		}
		catch (ActivityNotFoundException e) {
			LogUtils.showRateAppFailed(context , "Activity not found");
		}
	}

}
