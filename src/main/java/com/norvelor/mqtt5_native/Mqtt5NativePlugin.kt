/*
 * Bridges a Flutter app to an MQTT 5 client. Dart calls arrive on the "flutter_mqtt5" method
 * channel, and connection status, errors and incoming messages go back as JSON strings on the
 * "flutter_mqtt5_event" event channel. init_mqtt parses a JSON config, stores it in mqttModel,
 * builds a tcp or ssl URL and hands it to MqttManager with this object as the MqttCallback. The
 * callback methods (connectComplete, messageArrived, disconnected) then read that stored config.
 * Each event is a MqttReceiveModel serialized with Gson and posted through the attached activity's
 * UI thread, so events are skipped while no activity is attached or no Dart listener exists.
 */
package com.norvelor.mqtt5_native

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.eclipse.paho.mqttv5.common.packet.MqttReturnCode

class Mqtt5NativePlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, MqttCallback {
    /**
     * Assigned by loginToInitMqtt and read directly by disconnect, addSubscribe and the callbacks,
     * so init_mqtt has to run before any of them.
     */
    private lateinit var mqttModel: MqttConfigModel
    //注册MQTT的时候需要，用户到主线程之中
    private var binding: ActivityPluginBinding? = null
    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Non-null only between onListen and onCancel; events raised outside that window are dropped
     * by the safe calls.
     */
    private var streamEvent : EventSink? = null
    private var isLogin : Boolean = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // These channel names have to match the ones the Dart side opens.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_mqtt5")
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_mqtt5_event")
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Dispatches on the method name. Both known methods take one JSON string argument and reply
     * later from a coroutine; any other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "init_mqtt") {
            try {
                val gson = Gson()
                val type = object : TypeToken<MqttConfigModel>() {}.type
                // Declared nullable; a null result is reported by loginToInitMqtt as mqtt5-2003
                // rather than here.
                val mqttModel: MqttConfigModel? =
                    gson.fromJson(call.arguments as String, type)
                // The connect and disconnect work runs on the IO dispatcher, off the calling
                // thread; replies go back to Dart on the main thread, as the engine requires.
                GlobalScope.launch(Dispatchers.IO) {
                    loginToInitMqtt(mqttModel,result)
                }
            } catch (e: JsonSyntaxException) {
                // Malformed JSON is answered at once with mqtt5-2002, and no coroutine is started.
                result.error("mqtt5-2002", "参数无效", null)
            }
        } else if (call.method == "disconnect") {
            try {
                val gson = Gson()
                val type = object : TypeToken<MqttDisconnectModel>() {}.type
                val disconnectModel: MqttDisconnectModel =
                    gson.fromJson(call.arguments as String, type)
                GlobalScope.launch(Dispatchers.IO) {
                    // Only the isLogin flag of the parsed model is used.
                    mqttDisconnect(disconnectModel.isLogin,result)
                }
            } catch (e: JsonSyntaxException) {
                result.error("mqtt5-2002", "参数无效", null)
            }
        } else {
            result.notImplemented()
        }
    }

    /**
     * Each path posts one reply on the main thread: an error for a missing config, true once
     * connect returns or the client is already connected, and false on an MqttException.
     */
    private fun loginToInitMqtt(mqttModel: MqttConfigModel?,result: Result) {
        if (mqttModel == null) {
            GlobalScope.launch(Dispatchers.Main) { result.error("mqtt5-2003", "配置数据丢失", null) }
            return
        }
        isLogin = true
        // The config is stored before any client work, so callbacks fired during connect can read
        // it.
        this.mqttModel = mqttModel
        try {
            var url = "tcp://${mqttModel.host}:${mqttModel.port}"
            if (mqttModel.useSSL) {
                url = "ssl://${mqttModel.host}:${mqttModel.port}"
            }
            // This object is the MqttCallback, and its methods below forward client events to
            // Dart.
            MqttManager.init(url, mqttModel.clientId, this)
            // CONNECTING is sent only when needStatus is set, while the already-connected branch
            // sends CONNECTED whatever needStatus holds.
            if (mqttModel.needStatus) {
                handleMqttStatus(MqttStatus.CONNECTING)
            }
            // When already connected, no new connect is made, so CONNECTED is reported here
            // directly instead of from connectComplete.
            if (!MqttManager.isConnected()) {
                MqttManager.connect(mqttModel.userName, mqttModel.password)
            } else {
                handleMqttStatus(MqttStatus.CONNECTED)
            }
            GlobalScope.launch(Dispatchers.Main) { result.success(true) }
        } catch (e: MqttException) {
            val code = e.reasonCode
            // On the MQTT 5 "Not authorized" reason code Dart gets an error event, and the call
            // still resolves false.
            if (code == MqttReturnCode.RETURN_CODE_NOT_AUTHORIZED) {
                //未授权
                handleNotAuthorized()
            }
            GlobalScope.launch(Dispatchers.Main) { result.success(false) }
        }
    }

    /**
     * Stores the caller's isLogin flag, then passes the configured topics to
     * MqttManager.disconnect. This needs mqttModel from an earlier init_mqtt.
     */
    private fun mqttDisconnect( isLogin:Boolean, result: Result) {
        this.isLogin = isLogin
        try {
            if (MqttManager.isConnected()) {
                MqttManager.disconnect(mqttModel.topics.toTypedArray())
            }
            // Resolves true also when there was no connection to close.
            GlobalScope.launch(Dispatchers.Main) { result.success(true) }
        } catch (e: MqttException) {
            // A failure reaches Dart twice: as an ERROR event on the stream and as a false reply.
            handleDisconnectError(e.message)
            GlobalScope.launch(Dispatchers.Main) { result.success(false) }
        }
    }

    /**
     * 处理MQTT断开链接异常
     */
    private fun handleDisconnectError(msg: String?) {
        Logger.logE("handleDisconnectError: $msg")
        try {
            // An EventSink has to be used on the platform main thread, hence runOnUiThread; with
            // no attached activity the event is skipped.
            binding?.activity?.runOnUiThread {
                val receiveModel = MqttReceiveModel(
                    MqttType.ERROR.value,
                    MqttError.DISCONNECT_ERROR.code,
                    msg ?: ""
                )
                streamEvent?.success(Gson().toJson(receiveModel))
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
    }
    /**
     * 处理未授权
     */
    private fun handleNotAuthorized() {
        try {
            Logger.logE("handleNotAuthorized")
            binding?.activity?.runOnUiThread {
                val receiveModel = MqttReceiveModel(
                    MqttType.ERROR.value,
                    MqttError.NOT_AUTHORIZED.code,
                    ""
                )
                streamEvent?.success(Gson().toJson(receiveModel))
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }

    }

    private fun handleMqttStatus(status: MqttStatus) {
        Logger.logE("handleMqttStatus:${status.value}")
        try {
            binding?.activity?.runOnUiThread {
                // Status events use the MQTT_STATUS type with the NONE code and the status value
                // as payload.
                val receiveModel = MqttReceiveModel(
                    MqttType.MQTT_STATUS.value,
                    MqttError.NONE.code,
                    status.value
                )
                streamEvent?.success(Gson().toJson(receiveModel))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 接收来自MQTT的消息通知
     */
    private fun receiveMessage(message: Map<String, String?>) {
        Logger.logE("receiveMessage:$message")
        try {
            binding?.activity?.runOnUiThread {
                // The message map is JSON-encoded here and the model is encoded again below, so
                // Dart gets the map as a JSON string nested inside the outer JSON.
                val receiveModel = MqttReceiveModel(
                    MqttType.RECEIVE_MESSAGE.value,
                    MqttError.NONE.code,
                    Gson().toJson(message)
                )
                streamEvent?.success(Gson().toJson(receiveModel))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subscribes every configured topic at QoS 2, with one qos entry per topic so both arrays have
     * equal length. Example: topics [a, b] give qos [2, 2]; an empty topic list gives two empty
     * arrays.
     */
    private fun addSubscribe() {
        val topics = mqttModel.topics
        val qos: MutableList<Int> = ArrayList()
        topics.forEach { _ ->
            qos.add(2)
        }
        try {
            MqttManager.addSubscribe(topics.toTypedArray(), qos.toIntArray())
        } catch (e: MqttException) {
            // A subscribe failure is only printed, and no event reaches Dart.
            e.printStackTrace()
        }
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        Logger.logE("onListen:$arguments")
        // A later onListen replaces the earlier sink.
        streamEvent = events
    }

    override fun onCancel(arguments: Any?) {
        Logger.logE("onCancel:$arguments")
        streamEvent = null
    }

    override fun disconnected(disconnectResponse: MqttDisconnectResponse?) {
        Logger.logE("disconnected:$disconnectResponse")
        // Reads mqttModel, so it relies on init_mqtt having stored a config.
        if (mqttModel.needStatus) {
            handleMqttStatus(MqttStatus.DISCONNECTED)
        }
    }

    override fun mqttErrorOccurred(exception: MqttException?) {
        Logger.logE("mqttErrorOccurred:$exception")
        // Client errors are only logged and are not forwarded to Dart.
        exception?.printStackTrace()
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        Logger.logE("messageArrived:$topic,$message")
        // Messages without MQTT 5 properties are dropped entirely, payload included.
        if (message == null || message.properties == null) {
            return
        }
        val map = mutableMapOf<String, String?>()
        // Each user property becomes a map entry; for a repeated key the last value wins.
        for (property in message.properties.userProperties) {
            map[property.key] = property.value
        }
        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android. The "orderJson" key overwrites any user property of that name.
        map["orderJson"] = String(message.payload)
        receiveMessage(map)
    }

    override fun deliveryComplete(token: IMqttToken?) {
        Logger.logE("deliveryComplete:$token")
    }

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        Logger.logE("connectComplete:$serverURI")
        // Runs on both first connect and reconnect, since the reconnect flag is ignored, so topics
        // are subscribed again each time the connection comes up.
        addSubscribe()
        if (mqttModel.needStatus) {
            handleMqttStatus(MqttStatus.CONNECTED)
        }
    }

    override fun authPacketArrived(reasonCode: Int, properties: MqttProperties?) {
        Logger.logE("authPacketArrived")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the method handler so that no further Dart calls reach this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {
        // The disconnect runs off the main thread, and binding is cleared only after it finishes,
        // so status events raised during the disconnect can still use the activity.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                if (MqttManager.isConnected()) {
                    MqttManager.disconnect(mqttModel.topics.toTypedArray())
                }
            } catch (e: MqttException) {
                e.printStackTrace()
            }
            binding = null
        }

    }
}
