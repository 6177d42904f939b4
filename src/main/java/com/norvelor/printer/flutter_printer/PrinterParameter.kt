/*
 * Mutable printer settings; every field can be reassigned after construction, and toString prints
 * them all with address and name quoted.
 */
package com.norvelor.printer.flutter_printer

class PrinterParameter(
    var address: String,
    var name: String,
    var paperSize: PaperSize,
    var manufacturer: PrinterManufacturer,
    var printerType: Int
) {

    override fun toString(): String {
        return "PrinterParameter(address='$address', name='$name', paperSize=$paperSize, manufacturer=$manufacturer, printerType=$printerType)"
    }
}
