/*
 * Holds one printer's descriptive fields as read-only nullable properties; text fields default to
 * null and numeric fields default to 0.
 */
package com.norvelor.printer.flutter_printer

class PrinterDevice(
    val name: String? = null,
    val deviceID: String? = null,
    val printerType: Int? = 0,
    val manufacturerId: Int? = 0,
    val state: Int? = 0
) {
    /**
     * A null property appears as the text "null", so a default instance prints name=null,
     * deviceID=null and zeros for the rest.
     */
    override fun toString(): String =
        "PrinterDevice(name=" + name + ", deviceID=" + deviceID + ", printerType=" + printerType +
            ", manufacturerId=" + manufacturerId + ", state=" + state + ")"
}
