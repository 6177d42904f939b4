/*
 * Base class for the monitors that ArmsMonitorManager holds. It defines the tag strings used to
 * pick monitors and the level strings used by log. Its setup builds an AliHaConfig from the
 * ArmsConfigModel, and log, reportException and reportError are empty for subclasses to override.
 * The manager starts the adapter with its first monitor's config, so setup must run before
 * startServers.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.alibaba.ha.adapter.AliHaConfig

open class ArmsMonitor(
    private val configModel: ArmsConfigModel,
    private val application: Application
) {
    companion object {
        const val APM = "apm"
        const val LOG = "log"
        const val CRASH = "crash"

        const val NONE = "none"

        const val INFO = "info"
        const val DEBUG = "debug"
        const val VERBOSE = "verbose"
        const val WARN = "warn"
        const val ERROR = "error"
    }

    /**
     * The manager finds monitors by this tag; the base value none matches none of its lookups.
     */
    open val serverTag: String = NONE

    /**
     * Set only by setup and held per instance; monitors built from the same model end up with
     * equal values.
     */
    var aliHaConfig: AliHaConfig? = null


    open fun log(
        model: String?,
        tag: String?,
        manual: Boolean?,
        level: String?,
        message: String?
    ) {

    }

    open fun setup() {
        // Only build the config once, even if several monitors call setup
        if (aliHaConfig == null) {
            aliHaConfig = AliHaConfig()
            aliHaConfig!!.appKey = configModel.appKey
            aliHaConfig!!.appVersion = configModel.appVersion
            aliHaConfig!!.appSecret = configModel.appSecret
            aliHaConfig!!.channel = configModel.channel
            aliHaConfig!!.userNick = configModel.aliasName
            aliHaConfig!!.application = application
            aliHaConfig!!.context = application.applicationContext
            aliHaConfig!!.isAliyunos = false
            aliHaConfig!!.rsaPublicKey = configModel.rasPublicKey
        }
    }

    open fun reportException(
        context: ArmsCustomInfoModel,
        exceptions: List<ArmsCustomInfoModel>
    ) {

    }

    open fun reportError(context: ArmsCustomInfoModel, error: ArmsCustomError?) {

    }

}
