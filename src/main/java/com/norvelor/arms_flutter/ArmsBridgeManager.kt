/*
 * Routes Flutter method-channel calls to a shared ArmsMonitorManager. Each call's arguments arrive
 * as a JSON string, which Gson decodes into a model whose fields are passed to the manager.
 * config_arms_data creates the manager, so it must come before the other calls. Until then, those
 * calls do nothing on the manager but still answer true. setup_servers must also come before
 * start_servers, which starts from the monitors it built.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class ArmsBridgeManager(
    private val methodChannel: MethodChannel,
    private val context: Application
) :
    MethodCallHandler {

    /**
     * Held in the companion object, so every bridge instance shares one manager, and each
     * config_arms_data call replaces it along with the monitors configured on it.
     */
    companion object {
        private var armsMonitorManager: ArmsMonitorManager? = null
    }

    init {
        // Registering in the constructor makes the handler live as soon as the bridge is built;
        // onDetached removes it.
        methodChannel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Logger.logD("${call.method}...")
        when (call.method) {
            "config_arms_data" -> {
                try {
                    val gson = Gson()

                    val json: String? = call.arguments as String
                    val obj: ArmsConfigModel =
                        gson.fromJson(json, object : TypeToken<ArmsConfigModel>() {}.type)

                    armsMonitorManager = ArmsMonitorManager(context, obj)
                    result.success(true)
                } catch (e: JsonSyntaxException) {
                    result.error("error", "参数无效", null)
                }
            }
            "report_exception" -> {
                val gson = Gson()

                val json: String? = call.arguments as String
                val obj: ArmsReportModel =
                    gson.fromJson(json, object : TypeToken<ArmsReportModel>() {}.type)

                // The manager's Result is not forwarded, so Flutter receives true even when no
                // crash monitor exists.
                armsMonitorManager?.reportException(obj.context, obj.exceptions)
                result.success(true)
            }
            "report_error" -> {
                val gson = Gson()

                val json: String? = call.arguments as String
                val obj: ArmsReportModel =
                    gson.fromJson(json, object : TypeToken<ArmsReportModel>() {}.type)
                armsMonitorManager?.reportError(obj.context, obj.error)
                result.success(true)
            }
            "arms_log" -> {
                val gson = Gson()

                val json: String? = call.arguments as String
                val obj: ArmsLogModel =
                    gson.fromJson(json, object : TypeToken<ArmsLogModel>() {}.type)

                armsMonitorManager?.log(obj.model, obj.tag, obj.manual, obj.level, obj.message)

                result.success(true)
            }
            "setup_servers" -> {
                val gson = Gson()

                val json: String? = call.arguments as String
                val obj: ArmsServersModel =
                    gson.fromJson(json, object : TypeToken<ArmsServersModel>() {}.type)

                armsMonitorManager?.configServers(obj.servers)

                result.success(true)
            }
            "start_servers" -> {
                armsMonitorManager?.startServers()
                result.success(true)
            }
            "test_exception" -> {
                throw null!!
            }
        }
    }

    fun onDetached() {
        methodChannel.setMethodCallHandler(null)
    }

}
