/*
 * Holds two mutable ARGB color values as static ints.
 */
package com.veltaza.passbook;

public class uidata {
    public static int background_color = 0xff4e7e00;
    public static int top_title_color = 0xffffffbb;
}
