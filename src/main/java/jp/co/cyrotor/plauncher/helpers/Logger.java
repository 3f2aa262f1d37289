/*
 * Funnels debug, warning and error messages into one private write method, passing a level of 0, 1
 * or 2 that matches the index of that level's prefix in LogHeader.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;

/**
 * ログ ヘルパー 
 */
public final class Logger {
    private static String[] LogHeader = new String[] {"debug: ", "warn: ", "ERROR: "};
    private static int DEBUG = 0;
    private static int WARNING = 1;
    private static int ERROR = 2;
    private static void write(Context context, int logType, String message) {
    }
    public static void debug(Context context, String log) {
        write(context, DEBUG, log);
    }
    public static void warn(Context context, String log) {
        write(context, WARNING, log);
    }
    public static void error(Context context, String log) {
        write(context, ERROR, log);
    }
    /**
     * The throwable's message is appended after a colon; a null message becomes the text null, and
     * a null throwable throws NullPointerException.
     */
    public static void debug(Context context, String log, Throwable t) {
        write(context, DEBUG, log + ": " + t.getMessage());
        }

    public static void warn(Context context, String log, Throwable t) {
        write(context, WARNING, log + ": " + t.getMessage());
        }

    public static void error(Context context, String log, Throwable t) {
        write(context, ERROR, log + ": " + t.getMessage());
    }
}
