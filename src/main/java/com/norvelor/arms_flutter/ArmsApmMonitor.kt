/*
 * An ArmsMonitor tagged APM. Its setup runs the base setup first and then adds the apm plugin to
 * the shared AliHaAdapter instance.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.alibaba.ha.adapter.AliHaAdapter
import com.alibaba.ha.adapter.Plugin

class ArmsApmMonitor(config: ArmsConfigModel, application: Application) :
    ArmsMonitor(config, application) {
    override val serverTag: String = APM

    override fun setup() {
        super.setup()
        Logger.logD("addPlugin(Plugin.apm)")
        AliHaAdapter.getInstance().addPlugin(Plugin.apm)
    }
}
