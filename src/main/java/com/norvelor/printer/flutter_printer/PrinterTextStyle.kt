/*
 * Immutable text formatting options: font size and style flags, compression, line spacing and
 * offset.
 */
package com.norvelor.printer.flutter_printer

class PrinterTextStyle(
    val fontSize: Int,
    val fontBold: Boolean,
    val fontItalic: Boolean,
    val fontUnderLine: Boolean,
    val fontStrikeThrough: Boolean,
    val isCompress: Boolean,
    val lineSpace: Int,
    val textOffset: Int
)
