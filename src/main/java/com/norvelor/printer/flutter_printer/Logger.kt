/*
 * Thin wrapper over android.util.Log that tags every message "printer"; DEBUG is a compile-time
 * true, so all three levels always log.
 */
package com.norvelor.printer.flutter_printer

import android.util.Log

object Logger {
    private const val DEBUG = true
    private const val TAG = "printer"

    fun logD(msg: String) {
        if (DEBUG) {
            Log.d(TAG, msg)
        }
    }

    fun logW(msg: String) {
        if (DEBUG) {
            Log.w(TAG, msg)
        }
    }

    fun logE(msg: String) {
        if (DEBUG) {
            Log.e(TAG, msg)
        }
    }
}
