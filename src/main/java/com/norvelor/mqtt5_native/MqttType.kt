/*
 * Message kinds, each tagged with an integer from 0 to 2.
 */
package com.norvelor.mqtt5_native

enum class MqttType(val value: Int) {
    ERROR(0),
    RECEIVE_MESSAGE(1),
    MQTT_STATUS(2)
}
