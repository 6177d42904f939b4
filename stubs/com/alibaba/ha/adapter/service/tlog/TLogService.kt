// Stand-in for the ARMS monitoring SDK's log service (a cloud service: plain stand-in). Lines at or
// above the set level, and uploads, go to Android's log under the tag "AliHa".
package com.alibaba.ha.adapter.service.tlog

import android.util.Log
import com.alibaba.ha.adapter.AliHaAdapter

object TLogService {
    private var level = TLogLevel.VERBOSE

    @JvmStatic
    fun updateLogLevel(level: TLogLevel) {
        this.level = level
    }

    @JvmStatic
    fun logv(model: String?, tag: String?, message: String?) = log(TLogLevel.VERBOSE, model, tag, message)

    @JvmStatic
    fun logd(model: String?, tag: String?, message: String?) = log(TLogLevel.DEBUG, model, tag, message)

    @JvmStatic
    fun logi(model: String?, tag: String?, message: String?) = log(TLogLevel.INFO, model, tag, message)

    @JvmStatic
    fun logw(model: String?, tag: String?, message: String?) = log(TLogLevel.WARN, model, tag, message)

    @JvmStatic
    fun loge(model: String?, tag: String?, message: String?) = log(TLogLevel.ERROR, model, tag, message)

    @JvmStatic
    fun positiveUploadTlog(key: String?) = Log.i(AliHaAdapter.TAG, "upload $key")

    private fun log(at: TLogLevel, model: String?, tag: String?, message: String?) {
        if (at >= level) Log.i(AliHaAdapter.TAG, "$at [$model/$tag] $message")
    }
}
