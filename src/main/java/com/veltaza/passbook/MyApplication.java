/*
 * Passes the application to Purchaser.launchApp once, as the app process starts.
 */
package com.veltaza.passbook;

import android.app.Application;

import com.veltaza.passbook.inapp.Purchaser;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Purchaser.launchApp(this);
	}
}
