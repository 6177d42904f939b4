/*
 * Supported manufacturers, each paired with an integer code from 0 to 3.
 */
package com.norvelor.printer.flutter_printer

enum class PrinterManufacturer(val type: Int) {
    SAN_MI(0),
    GP_PRINTER(1),
    X_PRINTER(2),
    SPRT_PRINTER(3)
}
