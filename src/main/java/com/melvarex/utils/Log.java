/*
 * Mirrors the static logging methods of android.util.Log, but every body is empty, so calls here
 * write nothing.
 */
package com.melvarex.utils;

public class Log {

    public static void e(String tag, String string) {
    }

    public static void d(String tag, String string) {
    }

    public static void v(String tag, String string) {
    }

    public static void w(String tag, String string) {
    }

    public static void i(String tag, String string) {
    }

    public static void e(String tag, String string, Throwable throwable) {
    }

}
