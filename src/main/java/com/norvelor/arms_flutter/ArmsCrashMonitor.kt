/*
 * An ArmsMonitor tagged CRASH. Setup adds the crash reporter plugin. Each exception or error
 * report from Dart becomes custom errors for AliHaAdapter, and the report's context is sent first
 * as custom info.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.alibaba.ha.adapter.AliHaAdapter
import com.alibaba.ha.adapter.Plugin

/**
 * ArmsMonitorManager routes exception and error reports to the first monitor tagged "crash".
 */
class ArmsCrashMonitor(config: ArmsConfigModel, application: Application) :
    ArmsMonitor(config, application) {
    override val serverTag: String = CRASH

    override fun setup() {
        super.setup()
        Logger.logD("addPlugin(Plugin.crashreporter)")
        AliHaAdapter.getInstance().addPlugin(Plugin.crashreporter)
    }

    override fun reportException(
        context: ArmsCustomInfoModel,
        exceptions: List<ArmsCustomInfoModel>
    ) {
        // The context is added before the errors, so in the SDK it comes ahead of them, as
        // ArmsTest expects.
        AliHaAdapter.getInstance().addCustomInfo(context.key, context.value)
        exceptions.forEach {
            // Each exception is a separate report whose text is "key: value", e.g.
            // "FormatException: bad".
            AliHaAdapter.getInstance().reportCustomError(RuntimeException("${it.key}: ${it.value}"))
        }
    }

    override fun reportError(context: ArmsCustomInfoModel, error: ArmsCustomError?) {
        AliHaAdapter.getInstance().addCustomInfo(context.key, context.value)
        // A null error leaves only the custom info; nothing is reported.
        error?.let {
            AliHaAdapter.getInstance().reportCustomError(RuntimeException("${it.message}\n${it.stackTrace}"))
        }
    }
}
