/*
 * Owns the monitors built from the server names Flutter sends and dispatches calls to them by tag.
 * configServers must run before startServers: it creates the monitors and runs each one's setup,
 * which builds the AliHaConfig that startServers passes to the adapter. Report and log calls go to
 * the first monitor with a matching tag and return a failure Result when there is none.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.alibaba.ha.adapter.AliHaAdapter
import com.alibaba.ha.adapter.service.tlog.TLogLevel
import com.alibaba.ha.adapter.service.tlog.TLogService

class ArmsMonitorManager(private val application: Application, private val config: ArmsConfigModel) {

    /**
     * Null until configServers runs; while null, startServers starts nothing and every dispatch
     * fails.
     */
    private var armsServers: MutableList<ArmsMonitor>? = null

    fun configServers(servers: List<String>) {
        // Each call replaces the list and discards earlier monitors. Repeated names add
        // duplicates, and unmatched names add nothing.
        armsServers = mutableListOf()

        servers.forEach {
            when (it) {
                ArmsMonitor.APM -> {
                    val monitor = ArmsApmMonitor(config, application)
                    armsServers?.add(monitor)
                }
                ArmsMonitor.LOG -> {
                    val monitor = ArmsLogMonitor(config, application)
                    armsServers?.add(monitor)
                }
                ArmsMonitor.CRASH -> {
                    val monitor = ArmsCrashMonitor(config, application)
                    armsServers?.add(monitor)
                }
                ArmsMonitor.NONE -> {}
            }
        }

        setupServers()
    }

    private fun setupServers() {
        armsServers?.forEach {
            it.setup()
        }
    }

    fun startServers() {
        Logger.logD("ArmsMonitorManager#startServers")
        AliHaAdapter.getInstance().openDebug(true)
        // Only the first monitor's config is used; if the list is empty or absent, the adapter is
        // not started, but the log level is still set.
        armsServers?.firstOrNull()?.aliHaConfig?.let {
            Logger.logD("start")
            AliHaAdapter.getInstance().start(it)
        }
        TLogService.updateLogLevel(TLogLevel.INFO)
    }

    fun reportException(
        context: ArmsCustomInfoModel,
        exceptions: List<ArmsCustomInfoModel>?
    ): Result<Boolean> {
        Logger.logD("ArmsMonitorManager#reportException#$armsServers")

        // The let block yields Unit, which is non-null, so the run branch runs only when no crash
        // monitor is found; null exceptions become an empty list.
        armsServers?.firstOrNull { it.serverTag == ArmsMonitor.CRASH }?.let {
            it.reportException(context, exceptions ?: mutableListOf())
        } ?: kotlin.run {
            return Result.failure(RuntimeException(ArmsError.ServerNotFound.value))
        }

        return Result.success(true)
    }

    fun reportError(context: ArmsCustomInfoModel, error: ArmsCustomError?): Result<Boolean> {
        Logger.logD("ArmsMonitorManager#reportError#$armsServers")

        armsServers?.firstOrNull { it.serverTag == ArmsMonitor.CRASH }
            ?.let {
                it.reportError(context, error)
            } ?: kotlin.run {
            return Result.failure(RuntimeException(ArmsError.ServerNotFound.value))
        }

        return Result.success(true)
    }


    fun log(
        model: String?,
        tag: String?,
        manual: Boolean?,
        level: String?,
        message: String?
    ): Result<Boolean> {
        armsServers?.firstOrNull { it.serverTag == ArmsMonitor.LOG }
            ?.let {
                it.log(model, tag, manual, level, message)
            } ?: kotlin.run {
            return Result.failure(RuntimeException(ArmsError.ServerNotFound.value))
        }
        return Result.success(true)
    }
}
