/*
 * Common contract that each printer transport implements, so callers can drive any printer through
 * the same calls. Connecting and disconnecting report back asynchronously through a
 * PrinterCallBack. Destroy, openDrawer, cut and sendTsc answer through a nullable
 * MethodChannel.Result, while several print calls instead declare the exceptions they may throw.
 */
package com.norvelor.printer.flutter_printer

import android.content.Context
import android.os.RemoteException
import com.sunmi.externalprinterlibrary.api.PrinterException
import io.flutter.plugin.common.MethodChannel

interface IPrinter {

    /**
     * The address may be null, and the outcome arrives through callBack rather than as a return
     * value.
     */
    fun connect(context: Context, address: String?, callBack: PrinterCallBack)

    fun disconnect(context: Context, callBack: PrinterCallBack)

    @Throws(PrinterException::class)
    fun destroy(context: Context, result: MethodChannel.Result?)

    @Throws(RemoteException::class, PrinterException::class)
    fun printText(text: String, style: PrinterTextStyle)

    @Throws(PrinterException::class)
    fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>
    )

    fun printQRCode(data: String)

    fun printBarCode(data: String, style: PrinterBarCodeStyle)

    @Throws(PrinterException::class)
    fun printImage(image: String)

    fun openDrawer(result: MethodChannel.Result?)

    fun cut(result: MethodChannel.Result?)

    @Throws(PrinterException::class)
    fun printLine(line: Int)

    @Throws(PrinterException::class)
    fun reset()

    @Throws(PrinterException::class)
    fun setAlignment(alignment: Int)

    @Throws(PrinterException::class)
    fun isConnect(): Boolean

    fun sendTsc(result: MethodChannel.Result?)

    fun tscAddHome()

    fun printTextTsc(x: Double, y: Double, xMultiplication: Int, yMultiplication: Int, content: String)

    /**
     * Holds the printer's address, name, paper size, manufacturer and type, and may be null.
     */
    var parameter: PrinterParameter?

    fun getPaperSizeWidth(): Int

}
