/*
 * Gson maps the JSON key "is_login" to one flag.
 */
package com.norvelor.mqtt5_native

import com.google.gson.annotations.SerializedName

data class MqttDisconnectModel(@SerializedName("is_login") val isLogin: Boolean)
