// Stand-in for the Xprinter SDK's BitmapProcess (outside code not served by any registry): cuts images into strips.
package net.posprinter.utils

import android.graphics.Bitmap

object BitmapProcess {
    /** Cuts [bitmap] top to bottom into strips of at most [height] rows. */
    fun cutBitmap(height: Int, bitmap: Bitmap): List<Bitmap> = (0 until bitmap.height step height).map {
        Bitmap.createBitmap(bitmap, 0, it, bitmap.width, minOf(height, bitmap.height - it))
    }
}
