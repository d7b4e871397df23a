package com.android.crop;

/**
 * LogCat Log wrapper
 */
class Log
{
    /**
     * Log Tag
     */
    private final static String TAG = "crop";

    /**
     * ERROR Level Log
     */
    public static void e(String text)
    {
        // Every message goes out under the single tag "crop".
        android.util.Log.e(TAG, text);
    }

    /**
     * ERROR Level Log
     */
    public static void e(String text, Throwable t)
    {
        android.util.Log.e(TAG, text, t);
    }
}
