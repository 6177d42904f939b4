/*
 * Adapts the plugin's generic printer operations to an external Sunmi printer through the shared
 * SunmiPrinterApi instance. connect stores the device address, picks the Sunmi printer kind from
 * the connection type (and, for USB, the device name), then connects in the background and reports
 * the result to PrinterCallBack on the main thread. The print methods each turn one request into
 * calls on that same instance, and printText re-applies bold, underline and zoom on every call.
 * The TSC label methods do nothing, and sendTsc and openDrawer report false.
 */
package com.norvelor.printer.flutter_printer.delegate

import android.content.Context
import android.graphics.BitmapFactory
import android.os.RemoteException
import android.util.Base64

import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PaperSize
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterTextStyle
import com.sunmi.externalprinterlibrary.api.ConnectCallback
import com.sunmi.externalprinterlibrary.api.SunmiPrinter
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * connectType is fixed at construction and decides the branch in connect; the device name and
 * paper size are read from the inherited parameter.
 */
class SunMiPrinterDelegate(private val connectType: PrinterConnectType) : PrinterDelegate() {


    override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
        Logger.logD("商米设备 :$address")
        //存储设备address
        when (connectType) {
            PrinterConnectType.BLUETOOTH -> {
                // transformationAddress is called before getDeviceAddress in every branch; it gets
                // false here and for network, true for USB.
                transformationAddress(context, address, false)
                SunmiPrinterApi.getInstance().setPrinter(SunmiPrinter.SunmiBlueToothPrinter,getDeviceAddress())
            }
            PrinterConnectType.NET -> {
                transformationAddress(context, address, false)
                SunmiPrinterApi.getInstance().setPrinter(SunmiPrinter.SunmiNetPrinter,getDeviceAddress())
            }
            PrinterConnectType.USB -> {
                transformationAddress(context, address, true)
                // A USB device whose name starts with "nt210" in any letter case, such as
                // "NT210-A" (lowercased to "nt210-a"), uses the NT printer kind; any other name,
                // or a null parameter or name, falls through to the cloud kind.
                if(parameter?.name?.lowercase()?.startsWith("nt210") == true){
                    SunmiPrinterApi.getInstance().setPrinter(SunmiPrinter.SunmiNTPrinter,getDeviceAddress())
                }else {
                    SunmiPrinterApi.getInstance().setPrinter(SunmiPrinter.SunmiCloudPrinter,getDeviceAddress())
                }

            }
            else -> {
                // An unsupported type first reports failure through the callback and then throws,
                // so the caller gets both.
                callBack.onFail()
                throw RuntimeException("type 参数错误")
            }
        }

        // When the API already reports a connection, success is returned at once on the calling
        // thread and no new connect is started.
        if (!SunmiPrinterApi.getInstance().isConnected) {
            GlobalScope.launch(Dispatchers.IO) {
                // isAlready ensures onFail(true) is delivered at most once, even if both onUnfound
                // and onDisconnect fire or either repeats; onConnect neither reads nor sets it.
                var isAlready = false

                SunmiPrinterApi.getInstance().connectPrinter(context, object : ConnectCallback {
                    override fun onFound() {
                        Logger.logD("onFound")
                    }

                    override fun onUnfound() {
                        Logger.logD("onUnfound")
                        // The printer is disconnected before failure is reported, so a later
                        // connect call sees isConnected as false and tries again.
                        SunmiPrinterApi.getInstance().disconnectPrinter(context)
                        if (!isAlready) {
                            GlobalScope.launch(Dispatchers.Main) { callBack.onFail(true) }
                            isAlready = true
                        }
                    }

                    override fun onConnect() {
                        Logger.logD("onConnect")
                        GlobalScope.launch(Dispatchers.Main) { callBack.onSuccess() }
                    }

                    override fun onDisconnect() {
                        Logger.logD("onDisconnect")
                        SunmiPrinterApi.getInstance().disconnectPrinter(context)
                        if (!isAlready) {
                            GlobalScope.launch(Dispatchers.Main) { callBack.onFail(true) }
                            isAlready = true
                        }
                    }
                })
            }
        }else{
            callBack.onSuccess()
        }
    }

    /**
     * Any exception from disconnectPrinter is caught, turned into onFail and logged as a warning,
     * instead of reaching the caller.
     */
    override fun disconnect(context: Context, callBack: PrinterCallBack) {
        try {
            Logger.logD("SunMiPrinterDelegate disconnect")
            SunmiPrinterApi.getInstance().disconnectPrinter(context)
            callBack.onSuccess()
        } catch (e: Exception) {
            callBack.onFail()
            Logger.logW(e.toString())
        }
    }

    override fun isConnect(): Boolean {
        return SunmiPrinterApi.getInstance().isConnected
    }


    override fun printText(text: String, style: PrinterTextStyle) {
        Logger.logD("printText($text)")
        if (style.fontBold) {
            SunmiPrinterApi.getInstance().enableBold(true)
        } else {
            SunmiPrinterApi.getInstance().enableBold(false)
        }

        if (style.fontUnderLine) {
            SunmiPrinterApi.getInstance().enableUnderline(true)
        } else {
            SunmiPrinterApi.getInstance().enableUnderline(false)
        }

        // Zoom is the font size integer-divided by 12 and is never below 1: fontSize 24 gives 2,
        // 30 gives 2, and 8 gives 0, which becomes 1.
        var zoom = style.fontSize / 12
        if (zoom <= 0) {
            zoom = 1
        }
        SunmiPrinterApi.getInstance().setFontZoom(zoom, zoom)

        val textOffset = style.textOffset
        SunmiPrinterApi.getInstance().setGb18030CharSet(true)
        // The absolute position is moved only for a positive offset; zero or negative offsets
        // print from the current position.
        if (textOffset > 0) {
            SunmiPrinterApi.getInstance().moveAbsolutePos(textOffset)
        }
        SunmiPrinterApi.getInstance().printText(text)
    }


    override fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>
    /*自定义位置*/
    ) {
        // contentWidths is not used; only the texts, column widths and alignments are converted to
        // arrays and passed on.
        SunmiPrinterApi.getInstance()
                .printColumnsText(
                        colsTextArr.toTypedArray(),
                        colsWidthArr.toIntArray(),
                        colsAlign.toIntArray()
                )
    }

    override fun printBarCode(data: String, style: PrinterBarCodeStyle) {
        SunmiPrinterApi.getInstance()
                .printBarCode(data, style.symbology, style.height, style.width, style.textPosition)
    }

    override fun printQRCode(data: String) {
        // Module size 4 and error level 3, as on the built-in printer.
        SunmiPrinterApi.getInstance().printQrCode(data, 4, 3)
    }


    override fun printImage(image: String) {
        try {

            // image must be a Base64 string; it is decoded to bytes, turned into a bitmap and
            // printed with mode 0.
            val imageBytes = Base64.decode(image, Base64.NO_WRAP)
            SunmiPrinterApi.getInstance().printBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size), 0)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }


    override fun printLine(line: Int) {
        SunmiPrinterApi.getInstance().lineWrap(line)
    }

    override fun setAlignment(alignment: Int) {
        SunmiPrinterApi.getInstance().setAlignMode(alignment)
    }

    override fun reset() {
        SunmiPrinterApi.getInstance().printerInit()
    }

    override fun cut(result: MethodChannel.Result?) {
        SunmiPrinterApi.getInstance().cutPaper(0,2)
        // The result is answered with true once the cut command has been issued, and nothing is
        // sent when result is null.
        result?.success(true)
    }

    override fun destroy(context: Context, result: MethodChannel.Result?) {
        SunmiPrinterApi.getInstance().disconnectPrinter(context)
        result?.success(true)
    }

    override fun openDrawer(result: MethodChannel.Result?) {
        // This delegate sends no drawer command and always answers false.
        result?.success(false)
    }


    override fun getPaperSizeWidth(): Int {
        // Maps each paper size to a fixed width value, for example PRINTER_80_MM gives 557; a null
        // parameter or any other size gives 384.
        return when (parameter?.paperSize) {
            PaperSize.PRINTER_80_MM -> 557
            PaperSize.PRINTER_50X30_MM -> 370
            PaperSize.PRINTER_40X30_MM -> 270
            PaperSize.PRINTER_80X60_MM -> 610
            else -> 384
        }
    }

    override fun sendTsc(result: MethodChannel.Result?) {
        result?.success(false)
    }

    /**
     * TSC text and home commands are empty, so TSC label printing has no effect on this printer.
     */
    override fun printTextTsc(x: Double, y: Double, xMultiplication: Int, yMultiplication: Int, content: String) {


    }

    override fun tscAddHome() {

    }


}
