/*
 * Barcode width, height, symbology and text position, all as plain integer codes.
 */
package com.norvelor.printer.flutter_printer

class PrinterBarCodeStyle(
    val width: Int,
    val height: Int,
    val symbology: Int,
    val textPosition: Int
)
