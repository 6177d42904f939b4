/*
 * Keeps one Paho MQTT v5 async client for the whole app. init builds it with in-memory persistence
 * and a callback, connect opens the session and waits for it, addSubscribe adds topics, and
 * disconnect tears everything down. Calls made before init or after disconnect do nothing, because
 * the client is then null.
 */
package com.norvelor.mqtt5_native

import android.os.Build
import org.eclipse.paho.mqttv5.client.MqttAsyncClient
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import javax.net.ssl.HttpsURLConnection

object MqttManager {

    /**
     * Shared by every method; init sets it and disconnect clears it.
     */
    private var asyncClient: MqttAsyncClient? = null

    @Throws(MqttException::class)
    fun init(serverURI: String, clientId: String, callback: MqttCallback) {
        Logger.logE("init")
        // A client from an earlier init is disconnected and closed first, so it leaves no
        // connection or threads behind.
        if (isConnected()) asyncClient?.disconnect()?.waitForCompletion()
        asyncClient?.close(true)
        asyncClient = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
        asyncClient?.setCallback(callback)
    }

    @Throws(MqttException::class)
    fun connect(name: String, pwd: String) {
        Logger.logE("connect")
        val conOpt = MqttConnectionOptions()
        // 设置是否清除缓存
        conOpt.isCleanStart = false
        // 设置自动重连
        conOpt.isAutomaticReconnect = true
        conOpt.connectionTimeout = 5
        conOpt.setAutomaticReconnectDelay(1, 2)

        // With clean start off, the broker keeps the session for 86400 seconds, which is one day,
        // across reconnects.
        conOpt.sessionExpiryInterval = 86400L
        conOpt.keepAliveInterval = 45
        conOpt.userName = name
        conOpt.password = pwd.toByteArray()
        // Below Android 7.0 (API 24), the platform's default verifier checks host names instead of
        // the client's own check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            conOpt.isHttpsHostnameVerificationEnabled = false
            conOpt.setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
        }
        // Blocks the calling thread until the connect finishes; a failure comes back as an
        // MqttException.
        asyncClient?.connect(conOpt)?.waitForCompletion()
    }

    fun isConnected(): Boolean {
        return asyncClient?.isConnected ?: false
    }

    @Throws(MqttException::class)
    fun addSubscribe(topicFilters: Array<String>, qosList: IntArray) {
        // Not waited on; each filter uses the QoS at the same index.
        asyncClient?.subscribe(topicFilters, qosList)
    }

    fun disconnect(topicFilters: Array<String>) {
        Logger.logE("disconnect")
        // 取消订阅
        asyncClient?.unsubscribe(topicFilters)
        // 关闭连接
        asyncClient?.disconnect()?.waitForCompletion()
        // 销毁资源
        asyncClient?.close(true)
        asyncClient = null
    }
}
