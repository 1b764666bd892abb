/*
 * Base for the app's screens: it sets up per-activity logging and, for screens that opt in through
 * finishIfScreenSleep, locks the application once no opted-in activity has been started for ten
 * seconds. The opt-in flag must be set before super.onCreate, because onCreate and onDestroy read
 * it to add and remove the screen listener. The timer, due date and counter are static, so every
 * subclass instance shares them. onStart cancels a pending lock, onStop starts one when the count
 * drops to zero, and userJustLoggedIn resets everything.
 */
package com.veltaza.passbook.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.fragment.app.FragmentActivity;

import com.veltaza.passbook.Log4jHelper;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;

import java.util.Date;

import org.apache.log4j.Logger;

public class BaseActivity extends FragmentActivity {
	protected Logger logger; 

	/**
	 * Shared by all instances; assigned when a countdown starts and set back to null when it is
	 * cancelled.
	 */
	static CountDownTimer timer_lock;
	/**
	 * Wall-clock time at which the pending countdown is due, used in stopWaitScreenOffNotification
	 * to lock even if the timer never fired.
	 */
	static Date date_lock;
	/**
	 * Counts only opted-in activities that are between onStart and onStop.
	 */
	static int started_activities_count;
	
	protected boolean finishIfScreenSleep = false;

	protected boolean isTablet(){
        // True for large and extra-large layouts, since the masked size bucket is compared
        // numerically.
        return (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected void setPortrateOrientationIfNeed(){
		if (!isTablet())setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = Log4jHelper.getLogger(this, this.getClass().getSimpleName());

		// Also reassigned in onStart, so the shared logger belongs to the activity most recently
		// started.
		data.sharedLogger = logger;
		
		if (finishIfScreenSleep)Util.addBaseActivityScreenListener(this);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (finishIfScreenSleep)Util.removeBaseActivityScreenListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		data.sharedLogger = logger;
		if (finishIfScreenSleep){
			started_activities_count++;
			this.stopWaitScreenOffNotification();		
		}
	}
	@Override
	protected void onStop(){
		super.onStop();
		if (finishIfScreenSleep){
			started_activities_count--;
			if (started_activities_count == 0){ // Start counter if all activities are in stopped state
				waitScreenOffNotification();
			}
		}
	}
	
	public void onScreenSleep(){
		if (finishIfScreenSleep)finish();
	}
	
	protected void waitScreenOffNotification(){
		// Start timer if not started
		if (timer_lock == null){
			// Lock the application when the timer runs out
			long timer_max = 1000*10; // 10 secs
			// The interval equals the total duration, so ticks do nothing and onFinish fires once
			// after 10000 ms.
			timer_lock = new CountDownTimer(timer_max, timer_max) {
		         public void onTick(long millisUntilFinished) {
		         }
		         public void onFinish() {
		        	 LogUtils.lock_application(BaseActivity.this, "Timer finished");
		        	 Util.screenOffNotification();
		        	 date_lock = null;
		         }
		     }.start();
		     // Remember the date when the timer is due to finish
		     date_lock = new Date();
		     // Example: started at t ms, the lock is due at t + 10000.
		     date_lock.setTime(date_lock.getTime()+timer_max);
		}
	}
	protected void stopWaitScreenOffNotification(){
		// Stop timer
		if (timer_lock != null){
			timer_lock.cancel();
			timer_lock = null;
		}
		
		// Check for time change
		// Lock if the timer's due date has already passed
		if (date_lock != null){
			// Get now
			Date now = new Date();
			// The timer was cancelled, but its due time has already passed, so the application is
			// locked as if the timer had fired.
			if (now.after(date_lock)){
				LogUtils.lock_application(BaseActivity.this, "System date is not correct!");
				Util.screenOffNotification();
			}
			date_lock = null;
		}
	}
	public static void userJustLoggedIn(){
		// Starts the next start/stop cycle from zero, with no lock pending.
		started_activities_count = 0;
		if (timer_lock != null){
			timer_lock.cancel();
			timer_lock = null;
		}
		
		if (date_lock != null){
			date_lock = null;
		}
	}
}
