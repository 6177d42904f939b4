/*
 * Log monitor: after the shared setup builds the config, it adds the tlog plugin and forwards log
 * entries to TLogService by level.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.alibaba.ha.adapter.AliHaAdapter
import com.alibaba.ha.adapter.Plugin
import com.alibaba.ha.adapter.service.tlog.TLogService

class ArmsLogMonitor(config: ArmsConfigModel, application: Application) :
    ArmsMonitor(config, application) {
    override val serverTag: String = LOG

    override fun setup() {
        super.setup()
        Logger.logD("addPlugin(Plugin.tlog)")
        AliHaAdapter.getInstance().addPlugin(Plugin.tlog)

    }

    override fun log(
        model: String?,
        tag: String?,
        manual: Boolean?,
        level: String?,
        message: String?
    ) {
        Logger.logD("model: $model, tag: $tag, manual: $manual, level: $level, message: $message")
        // Level strings match the ArmsMonitor constants; a null or unknown level, such as "trace",
        // is written as info.
        when (level) {
            INFO -> TLogService.logi(model, tag, message)
            DEBUG -> TLogService.logd(model, tag, message)
            WARN -> TLogService.logw(model, tag, message)
            VERBOSE -> TLogService.logv(model, tag, message)
            ERROR -> TLogService.loge(model, tag, message)
            else -> TLogService.logi(model, tag, message)
        }
        // A manual entry also triggers an upload named model-tag, so model "home" and tag "net"
        // give "home-net"; a null part appears as "null".
        if(manual == true) {
            TLogService.positiveUploadTlog("$model-$tag")
        }
    }
}
