// Stand-in for the Xprinter SDK's DataForSendToPrinterPos58/Pos80 (outside code not served by any registry): ESC/POS commands.
package net.posprinter.utils

import android.graphics.Bitmap

/** ESC/POS command bytes for a receipt printer whose paper is [paperDots] dots wide. */
abstract class DataForSendToPrinterPos(private val paperDots: Int) {
    protected fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    /** ESC E n: bold on (n odd) or off. */
    fun selectOrCancelBoldModel(n: Int) = bytes(0x1B, 0x45, n)

    /** GS ! n: width multiplier in the high nibble, height in the low one (0 = 1x). */
    fun selectCharacterSize(n: Int) = bytes(0x1D, 0x21, n)

    /** ESC $ nL nH: print position nL + 256 * nH dots from the line start. */
    fun setAbsolutePrintPosition(nL: Int, nH: Int) = bytes(0x1B, 0x24, nL, nH)

    /** GS v 0 raster image, see [BitmapToByteData.rasterBmp]. */
    fun printRasterBmp(
        m: Int,
        bitmap: Bitmap,
        type: BitmapToByteData.BmpType,
        align: BitmapToByteData.AlignType,
        width: Int
    ) = BitmapToByteData.rasterBmp(m, bitmap, type, align, width, paperDots)

    /** LF: prints the buffer and feeds one line. */
    fun printAndFeedLine() = bytes(0x0A)

    /** ESC a n: 0 left, 1 centre, 2 right. */
    fun selectAlignment(n: Int) = bytes(0x1B, 0x61, n)

    /** ESC @: resets the printer. */
    fun initializePrinter() = bytes(0x1B, 0x40)

    /** ESC p m t1 t2: cash drawer pulse on pin m (0: pin 2, 1: pin 5), t1 on and t2 off in 2 ms steps. */
    fun creatCashboxContorlPulse(m: Int, t1: Int, t2: Int) = bytes(0x1B, 0x70, m, t1, t2)
}

/** 58 mm paper: 384 dots. */
object DataForSendToPrinterPos58 : DataForSendToPrinterPos(384)

/** 80 mm paper: 576 dots. */
object DataForSendToPrinterPos80 : DataForSendToPrinterPos(576) {
    /** ESC - n: underline off (0), 1 dot (1) or 2 dots (2). */
    fun selectOrCancelUnderlineModel(n: Int) = bytes(0x1B, 0x2D, n)

    /** GS V m n: cut; m 66 feeds n lines past the cutter first, then cuts partially. */
    fun selectCutPagerModerAndCutPager(m: Int, n: Int) = bytes(0x1D, 0x56, m, n)
}
