/*
 * Connection states, each mapped to a lower-case text value.
 */
package com.norvelor.mqtt5_native

enum class MqttStatus(val value: String) {
    CONNECTING("connecting"),
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
}
