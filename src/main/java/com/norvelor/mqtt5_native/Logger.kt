/*
 * Writes error-level Android log lines under one fixed tag, gated by a constant flag.
 */
package com.norvelor.mqtt5_native

import android.util.Log

object Logger {
    private const val DEBUG = true

    fun logE(msg: String) {
        if (!DEBUG) return
        Log.e("test", msg)
    }
}
