package com.norvelor.printer.flutter_printer.delegate.utils

/**
 * Raw ESC/POS commands sent when a printer service cannot set a style itself.
 */
object ESCUtil {
    /** ESC E 1: emphasized (bold) on. */
    fun boldOn(): ByteArray = byteArrayOf(0x1B, 0x45, 1)

    /** ESC E 0: emphasized (bold) off. */
    fun boldOff(): ByteArray = byteArrayOf(0x1B, 0x45, 0)

    /** ESC - 1: underline one dot thick. */
    fun underlineWithOneDotWidthOn(): ByteArray = byteArrayOf(0x1B, 0x2D, 1)

    /** ESC - 0: underline off. */
    fun underlineOff(): ByteArray = byteArrayOf(0x1B, 0x2D, 0)
}
