/*
 * Reads and writes user settings in the "settings" SharedPreferences file. Each getter reads one
 * key with a fixed default. Each setter writes one key with commit, which blocks until the write
 * is on disk. A few getters combine values: generator2 is forced on when the other three options
 * are off, the show/hide-password value also depends on data.showPassword, and the fingerprint
 * password is returned only while its flag is set.
 */
package com.veltaza.passbook;

import android.content.Context;
import android.content.SharedPreferences;

public class LogicSettings {
    /**
     * Upper and lower bounds for the generator length stored under "generator1". The getter does
     * not clamp the stored value to this range.
     */
    public static final int PasswordGenerator_MaxLength = 20;
    public static final int PasswordGenerator_MinLength = 4;

    /**
     * These are the values stored under "sort1".
     */
    public static final int SortDateAsc = 0;
    public static final int SortDateDesc = 1;
    public static final int SortAlphavit = 2;

    static private SharedPreferences getSettings(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * Writes a boolean with a synchronous commit. The commit's boolean result is ignored.
     */
    static private void setSettigns(Context context, String mark, boolean value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putBoolean(mark, value);
        editor.commit();
    }

    static private void setSettings(Context context, String mark, int value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt(mark, value);
        editor.commit();
    }

    static private void setSettings(Context context, String mark, String value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString(mark, value);
        editor.commit();
    }

    public static boolean getLogin1(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("login1", false);
    }

    public static void setLogin1(Context context, boolean yes)
    {
        setSettigns(context, "login1", yes);
    }

    public static int getGenerator1(Context context)
    {
        SharedPreferences settings = getSettings(context);
        // Defaults to 12 when nothing has been stored.
        return settings.getInt("generator1", 12);
    }

    public static void setGenerator1(Context context, int len)
    {
        setSettings(context, "generator1", len);
    }

    // forced on when generator3, generator4 and generator5 are all off
    public static boolean getGenerator2(Context context)
    {
        SharedPreferences settings = getSettings(context);
        // Keeps at least one generator option on. If generator3, generator4 and generator5 are all
        // false, this returns true whatever "generator2" holds.
        if(!getGenerator3(context) && !getGenerator4(context) && !getGenerator5(context))
            return true;
        return settings.getBoolean("generator2", true);
    }

    public static void setGenerator2(Context context, boolean setTrue)
    {
        setSettigns(context, "generator2", setTrue);
    }

    public static boolean getGenerator3(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("generator3", true);
    }

    public static void setGenerator3(Context context, boolean setTrue)
    {
        setSettigns(context, "generator3", setTrue);
    }

    public static boolean getGenerator4(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("generator4", true);
    }

    public static void setGenerator4(Context context, boolean setTrue)
    {
        setSettigns(context, "generator4", setTrue);
    }

    public static boolean getGenerator5(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("generator5", true);
    }

    public static void setGenerator5(Context context, boolean setTrue)
    {
        setSettigns(context, "generator5", setTrue);
    }


    public static int getSort1(Context context)
    {
        SharedPreferences settings = getSettings(context);
        // Defaults to SortDateAsc (0).
        return settings.getInt("sort1", SortDateAsc);
    }

    public static void setSort1(Context context, int val)
    {
        setSettings(context, "sort1", val);
    }

    public static boolean getDropbox1(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("dropbox1", false);
    }

    public static void setDropbox1(Context context, boolean auth)
    {
        setSettigns(context, "dropbox1", auth);
    }

    public static boolean getShowCat(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("cat1", true);
    }

    public static void setShowCat(Context context, boolean show)
    {
        setSettigns(context, "cat1", show);
    }

    /**
     * Makes three separate commits: the flag, the password, and a cleared rewrite flag. They are
     * not written atomically together.
     */
    public static void setFingerprintUse(Context context, Boolean is, String value)
    {
        setSettigns(context, "fingerprintUseFlag", is);
        setSettings(context, "fingerprintPassword", value);
        setFingerprintNeedRewrite(context, false);
    }

    public static boolean isFingerprintUse(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("fingerprintUseFlag", false);
    }

    public static String getFingerprintEncodedPassword(Context context)
    {
        // Returns "" while the flag is off, even if a password is still stored under
        // "fingerprintPassword".
        if( isFingerprintUse(context) ) {
            SharedPreferences settings = getSettings(context);
            return settings.getString("fingerprintPassword", "");
        }
        return "";
    }

    public static void setFingerprintNeedRewrite(Context context, boolean value)
    {
        setSettigns(context, "fingerprintNeedRewrite", value);
    }

    public static boolean isFingerprintNeedRewrite(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("fingerprintNeedRewrite", false);
    }

    public static void setUICustomization_editItem_ShowHidePassword(Context context, boolean value)
    {
        // Switching the option off first sets data.setShowPassword to true, and only then stores
        // false.
        if( !value ) {
            data.setShowPassword(context, true);
        }
        setSettigns(context, "uiCustomization_showHidePassword", value);
    }

    public static boolean uiCustomization_editItem_ShowHidePassword(Context context)
    {
        SharedPreferences settings = getSettings(context);
        // True if the stored flag is on or if data.showPassword is false. For example, with the
        // flag off and showPassword false, it returns true.
        return settings.getBoolean("uiCustomization_showHidePassword", false) || !data.showPassword(context);
    }

    public static void setUICustomization_editItem_PasswordGenerator(Context context, boolean value)
    {
        setSettigns(context, "uiCustomization_passwordGenerator", value);
    }

    public static boolean uiCustomization_editItem_PasswordGenerator(Context context)
    {
        SharedPreferences settings = getSettings(context);
        // Defaults to true, unlike the Login and Delete options, which default to false.
        return settings.getBoolean("uiCustomization_passwordGenerator", true);
    }

    public static void setUICustomization_editItem_Login(Context context, boolean value)
    {
        setSettigns(context, "uiCustomization_Login", value);
    }

    public static boolean uiCustomization_editItem_Login(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("uiCustomization_Login", false);
    }

    public static void setUICustomization_editItem_Delete(Context context, boolean value)
    {
        setSettigns(context, "uiCustomization_Delete", value);
    }

    public static boolean uiCustomization_editItem_Delete(Context context)
    {
        SharedPreferences settings = getSettings(context);
        return settings.getBoolean("uiCustomization_Delete", false);
    }
}
