package com.norvelor.mqtt5_native

import com.google.gson.annotations.SerializedName

/**
 * 消息实体
 */
data class MqttReceiveModel(
    @SerializedName("type") val type: Int,
    @SerializedName("error_code") val errorCode: Int,
    @SerializedName("message") val message: String,
)
