/*
 * Paper sizes, each paired with a lowercase string key naming its size.
 */
package com.norvelor.printer.flutter_printer

enum class PaperSize(val type: String) {
    PRINTER_80_MM("printer_80_mm"),
    PRINTER_58_MM("printer_58_mm"),
    PRINTER_40X30_MM("printer_40x30_mm"),
    PRINTER_50X30_MM("printer_50x30_mm"),
    PRINTER_80X60_MM("printer_80x60_mm");
}
