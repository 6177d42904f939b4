// Stand-in for the Xprinter SDK's BitmapToByteData (outside code not served by any registry): images to 1-bit raster rows.
package net.posprinter.utils

import android.graphics.Bitmap

object BitmapToByteData {
    /** How grey becomes black or white: a plain 50% threshold or Floyd-Steinberg dithering. */
    enum class BmpType { Threshold, Dithering }

    enum class AlignType { Left, Center, Right }

    /**
     * GS v 0 raster data of [bitmap] printed [width] dots wide (scaled, at most [paperDots]) and
     * placed in rows of [paperDots] dots as [align] asks. [m] is the GS v 0 size mode.
     */
    internal fun rasterBmp(m: Int, bitmap: Bitmap, type: BmpType, align: AlignType, width: Int, paperDots: Int): ByteArray {
        val w = minOf(width, paperDots)
        val bmp = if (w == bitmap.width) bitmap else
            Bitmap.createScaledBitmap(bitmap, w, maxOf(1, bitmap.height * w / bitmap.width), true)
        val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        // Luminance, with transparent pixels taken as white paper.
        val grey = IntArray(w * h) {
            val c = px[it]
            val l = ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            255 - (c ushr 24) * (255 - l) / 255
        }
        val left = when (align) {
            AlignType.Left -> 0
            AlignType.Center -> (paperDots - w) / 2
            AlignType.Right -> paperDots - w
        }
        val rowBytes = paperDots / 8
        val out = ByteArray(8 + rowBytes * h)
        intArrayOf(0x1D, 0x76, 0x30, m, rowBytes and 0xFF, rowBytes shr 8, h and 0xFF, h shr 8 and 0xFF)
            .forEachIndexed { i, b -> out[i] = b.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            val g = grey[y * w + x]
            val black = g < 128
            if (black) {
                val i = 8 + y * rowBytes + (left + x shr 3)
                out[i] = (out[i].toInt() or (0x80 ushr (left + x and 7))).toByte()
            }
            if (type == BmpType.Dithering) {
                val err = g - if (black) 0 else 255
                fun spread(dx: Int, dy: Int, part: Int) {
                    if (x + dx in 0 until w && y + dy < h) grey[(y + dy) * w + x + dx] += err * part / 16
                }
                spread(1, 0, 7)
                spread(-1, 1, 3)
                spread(0, 1, 5)
                spread(1, 1, 1)
            }
        }
        return out
    }
}
