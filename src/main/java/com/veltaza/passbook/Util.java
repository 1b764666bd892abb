/*
 * Gathers static helpers used across the app: device-maker checks, a registry of open activities
 * to notify when the screen turns off, biometric availability, clipboard copy, log file locations,
 * a device report string and SHA-1 hex hashing. The activity registry is shared mutable state.
 * Activities join it through addBaseActivityScreenListener and may leave through
 * removeBaseActivityScreenListener, and screenOffNotification drains it. sha1Hash relies on
 * bytesToHex to render the digest.
 */
package com.veltaza.passbook;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.biometric.BiometricManager;

import com.veltaza.passbook.activities.BaseActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

public class Util {
    public final static String APP_PACKAGE_NAME = "com.veltaza.passbook";

    public static boolean IS_GOOGLEPLAY_STORE = true;

    public static String generateUUID(){
        return UUID.randomUUID().toString();
    }

    public static boolean isManufacturerHuawei(){
        // Compares the lowercased maker name exactly; the null check keeps toLowerCase from
        // throwing when the build reports no maker.
        return android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().compareTo("huawei") == 0;
    }


    public static boolean isManufacturerSamsung(){
        return android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().compareTo("samsung") == 0;
    }

    public static boolean isManufacturerMotorola(){
        // Unlike the two checks above, this matches any maker name containing the substring.
        return android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().contains("moto");
    }

    public static int LIST_DATA_FINISH_INDICATOR;

    /**
     * Holds activities in registration order; add skips one already present, so each appears at
     * most once.
     */
    private static ArrayList<BaseActivity> baseActivityScreenListeners = new ArrayList<BaseActivity>();

    public static void addBaseActivityScreenListener(BaseActivity activity){
        Log.i("-ps", "add");
        if(!baseActivityScreenListeners.contains(activity)){
            Log.i("-ps", "add sucessfull");
            baseActivityScreenListeners.add(activity);
        }
    }

    public static void removeBaseActivityScreenListener(BaseActivity activity){
        Log.i("-ps", "remove");
        baseActivityScreenListeners.remove(activity);
    }

    public static void screenOffNotification(){
        // Drains the list from its newest entry backwards, so the most recently registered
        // activity is told first. Removing by object after onScreenSleep is a no-op if that
        // callback already unregistered the activity, and the loop ends only when the list is
        // empty.
        while (baseActivityScreenListeners.size() > 0){
            Log.i("-PSpsPS", "finish one activity");
            BaseActivity activity = baseActivityScreenListeners.get(baseActivityScreenListeners.size() - 1);
            activity.onScreenSleep();
            baseActivityScreenListeners.remove(activity);
        }
    }

    public static int getBiometricSensorState(Context context){
        // Below API 23 the manager is never queried and the hardware is reported as unavailable.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BiometricManager biometricManager = BiometricManager.from(context);
            return biometricManager.canAuthenticate();
        }
        return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
    }

    public static void copyText(Context context, String label, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    public static String logsFileDirectory(Context context){
        return context.getFilesDir() + File.separator + "Logs";
    }

    public static String logsFileName(){
        return "logs.log";
    }

    public static boolean isDEBUG(){
        return false;
    }

    public static String technicalDeviceInfo(Context context){
        // Builds one "label: value" line per fact, each ending in a newline. Lines whose build
        // value is null are left out, while a failed package lookup still yields an "unknown" app
        // version line.
        String result = "";

        String systemProperty = System.getProperty("os.version");

        if(systemProperty != null) {
            result = result + "OS version: " + System.getProperty("os.version") + "\n";
        }

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            result = result + "App version: " + version + "\n";
        } catch (Exception e) {
            result = result + "App version: unknown\n";
        }

        result = result + "API level: " + Build.VERSION.SDK_INT + "\n";
        if(Build.DEVICE != null) {
            result = result + "Device: " + Build.DEVICE + "\n";
        }

        if(Build.MODEL != null) {
            result = result + "Model: " + Build.MODEL + "\n";
        }

        if(Build.PRODUCT != null) {
            result = result + "Product: " + Build.PRODUCT + "\n";
        }

        return result;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Hashes the UTF-8 bytes of the text and returns 40 uppercase hex characters, two per digest
     * byte. If the algorithm or encoding is unavailable, the input itself comes back unhashed.
     */
    public static String sha1Hash(String source){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] textBytes = source.getBytes("UTF-8");
            md.update(textBytes, 0, textBytes.length);
            byte[] sha1hash = md.digest();
            return bytesToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return source;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF maps a negative byte into 0..255; without it, sign extension would
            // give a negative index. For byte 0x3C, v is 60, v >>> 4 is 3 and v & 0x0F is 12,
            // giving '3' then 'C'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
