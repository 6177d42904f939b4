/*
 * Connection transports, each paired with a fixed integer code from 0 to 3.
 */
package com.norvelor.printer.flutter_printer

enum class PrinterConnectType(val type: Int) {
    INNER(0),
    BLUETOOTH(1),
    NET(2),
    USB(3);
}
