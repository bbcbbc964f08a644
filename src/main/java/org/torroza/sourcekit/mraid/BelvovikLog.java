/*
 * Sends error messages to the Android log under one fixed tag, prefixed by the caller's tag.
 */
package org.torroza.sourcekit.mraid;

import android.util.Log;

class BelvovikLog {
    private static final String SDK_TAG = "[Belvovik MRAID]";
    
    static void logE(String tag, String msg) {
        Log.e(SDK_TAG, getLogStart(tag) + msg);
    }

    static void logD(String tag, String msg) {
    }

    /**
     * A null or empty tag yields no prefix, while "net" yields "net : ".
     */
    private static String getLogStart(String tag) {
        StringBuilder log = new StringBuilder("");
        if (tag != null && !tag.isEmpty()) {
            log.append(tag).append(" : ");
        }
        return log.toString();
    }
}
