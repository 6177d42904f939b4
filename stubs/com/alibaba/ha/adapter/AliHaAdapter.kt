// Stand-in for the ARMS monitoring SDK's adapter (a cloud service: plain stand-in). It writes what
// it is given to Android's log under the tag "AliHa".
package com.alibaba.ha.adapter

import android.util.Log

class AliHaAdapter private constructor() {
    private var debug = false

    fun openDebug(debug: Boolean) {
        this.debug = debug
        Log.i(TAG, "openDebug($debug)")
    }

    fun addPlugin(plugin: Plugin) = Log.i(TAG, "addPlugin(${plugin.name})")

    fun start(config: AliHaConfig) =
        Log.i(TAG, "start appKey=${config.appKey} appVersion=${config.appVersion} channel=${config.channel}")

    fun addCustomInfo(key: String?, value: String?) = Log.i(TAG, "customInfo $key=$value")

    fun reportCustomError(error: Throwable) = Log.i(TAG, "report ${error.message}")

    companion object {
        const val TAG = "AliHa"
        private val instance = AliHaAdapter()

        @JvmStatic
        fun getInstance() = instance
    }
}
