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

    /**
     * GS h (height in dots), GS w (module width), GS H (text position: 0 none, 1 above, 2 below,
     * 3 both), then GS k m n data: a barcode of type m (65 UPC-A to 73 CODE128).
     */
    fun printBarcode(m: Int, height: Int, width: Int, textPosition: Int, data: String): ByteArray {
        val d = data.toByteArray()
        return bytes(0x1D, 0x68, height, 0x1D, 0x77, width, 0x1D, 0x48, textPosition, 0x1D, 0x6B, m, d.size) + d
    }

    /** GS ( k: module size, error level (0 L to 3 H), the data stored, then printed. */
    fun printQRcode(moduleSize: Int, errorLevel: Int, data: String): ByteArray {
        val d = data.toByteArray()
        return bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, moduleSize, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 48 + errorLevel,
            0x1D, 0x28, 0x6B, (d.size + 3) and 0xFF, (d.size + 3) shr 8, 0x31, 0x50, 0x30) + d +
            bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
    }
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
