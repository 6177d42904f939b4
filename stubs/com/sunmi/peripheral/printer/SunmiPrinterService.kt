// Stand-in for the built-in printer SDK's SunmiPrinterService (device service not served by any registry): logs what it prints.
package com.sunmi.peripheral.printer

import android.graphics.Bitmap
import android.util.Log

/**
 * The device's built-in 58 mm printer: each call is written to Android's log under the tag
 * "SunmiPrinterService" and, done, answers onRunResult(true) to a callback given to it.
 */
class SunmiPrinterService internal constructor() {
    /** Paper code: 1 is 58 mm. */
    val printerPaper: Int = 1

    fun setPrinterStyle(key: Int, value: Int) = done("style $key=$value", null)

    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) =
        done("raw ${data.joinToString(" ") { "%02X".format(it) }}", callback)

    fun setFontSize(size: Float, callback: InnerResultCallback?) = done("font size $size", callback)

    fun printText(text: String, callback: InnerResultCallback?) = done("text: $text", callback)

    fun printColumnsString(
        texts: Array<String>,
        widths: IntArray,
        aligns: IntArray,
        callback: InnerResultCallback?
    ) = done("columns: ${texts.toList()} widths ${widths.toList()} aligns ${aligns.toList()}", callback)

    fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) =
        done("image ${bitmap.width}x${bitmap.height}", callback)

    fun printBarCode(
        data: String,
        symbology: Int,
        height: Int,
        width: Int,
        textPosition: Int,
        callback: InnerResultCallback?
    ) = done("barcode: $data symbology $symbology height $height width $width text $textPosition", callback)

    fun printQRCode(data: String, moduleSize: Int, errorLevel: Int, callback: InnerResultCallback?) =
        done("qr: $data module $moduleSize level $errorLevel", callback)

    fun lineWrap(lines: Int, callback: InnerResultCallback?) = done("feed $lines lines", callback)

    fun setAlignment(alignment: Int, callback: InnerResultCallback?) = done("align $alignment", callback)

    fun printerInit(callback: InnerResultCallback?) = done("init", callback)

    fun cutPaper(callback: InnerResultCallback?) = done("cut", callback)

    fun openDrawer(callback: InnerResultCallback?) = done("drawer open", callback)

    private fun done(what: String, callback: InnerResultCallback?) {
        Log.i(TAG, what)
        callback?.onRunResult(true)
    }

    private companion object {
        const val TAG = "SunmiPrinterService"
    }
}
