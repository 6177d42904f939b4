/*
 * Wraps Android logging under one fixed tag, and each call is dropped when the compile-time DEBUG
 * switch is off.
 */
package com.norvelor.arms_flutter

import android.util.Log

object Logger {

    private const val DEBUG = true
    private const val TAG = "ARMS"

    public fun logD(msg: String) {
        if (!DEBUG) return;
        Log.d(TAG, msg)
    }

    public fun logW(msg: String) {
        if (!DEBUG) return;
        Log.w(TAG, msg)
    }

    public fun logE(msg: String) {
        if (!DEBUG) return;
        Log.e(TAG, msg)
    }

}
