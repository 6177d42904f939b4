/*
 * Error kinds, each carrying a fixed negative integer code.
 */
package com.norvelor.mqtt5_native

enum class MqttError(val code: Int) {
    NOT_AUTHORIZED(-2001),
    DISCONNECT_ERROR(-2002),
    NONE(-1)
}
