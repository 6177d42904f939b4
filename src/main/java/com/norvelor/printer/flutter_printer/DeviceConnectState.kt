/*
 * Connection states, each carrying a numeric code from 0 to 3.
 */
package com.norvelor.printer.flutter_printer

enum class DeviceConnectState(val state: Int) {
    Disconnected(0x00),
    Connecting(0x01),
    Connected(0x02),
    Disconnecting(0x03);
}
