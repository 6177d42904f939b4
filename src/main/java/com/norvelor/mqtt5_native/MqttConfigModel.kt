/*
 * Gson turns JSON settings into this connection config, and each field reads the key named in its
 * annotation, such as "client_Id" into clientId.
 */
package com.norvelor.mqtt5_native

import com.google.gson.annotations.SerializedName

data class MqttConfigModel(
    @SerializedName("user_name") val userName: String,
    @SerializedName("password") val password: String,
    @SerializedName("host") val host: String,
    @SerializedName("port") val port: Int,
    @SerializedName("client_Id") val clientId: String,
    @SerializedName("need_log") val needLog: Boolean,
    @SerializedName("topics") val topics: List<String>,
    @SerializedName("need_status") val needStatus: Boolean,
    @SerializedName("use_ssl") val useSSL: Boolean,
) {
    /**
     * Replaces the data-class default text, which would list all nine fields; this one lists every
     * field except useSSL.
     */
    override fun toString(): String {
        return "MqttConfigModel(userName='$userName', password='$password', host='$host', port=$port, clientId='$clientId', needLog=$needLog, topics=$topics, needStatus=$needStatus)"
    }
}
