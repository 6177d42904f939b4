/*
 * Drives a built-in printer through a bound SunmiPrinterService and passes its results to a
 * Flutter MethodChannel. connect binds the service and requires both a non-zero global setting
 * "sunmi_printer" and hasPrinter; only then does it store the service, the paper size and the
 * connection flag. Later connect calls only re-check hasPrinter. Each print and style method calls
 * the stored service through ?., so each one does nothing until a bind has stored it. cut and
 * openDrawer answer their Result through ResultCallback, and the TSC label calls are not
 * supported.
 */
package com.norvelor.printer.flutter_printer.delegate

import android.content.Context
import android.graphics.BitmapFactory
import android.os.RemoteException
import android.provider.Settings
import android.util.Base64
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PaperSize
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterTextStyle
import com.norvelor.printer.flutter_printer.delegate.utils.ESCUtil
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import io.flutter.plugin.common.MethodChannel

class SunMiInnerPrinterDelegate : PrinterDelegate() {

    /**
     * Set only in a bind callback after the setting check passes, and cleared when the service
     * disconnects; null means not bound.
     */
    private var _printerService: SunmiPrinterService? = null
    /**
     * Holds the last hasPrinter result from a bind callback and is what isConnect returns. The
     * already-bound path of connect does not update it.
     */
    private var _isConnect: Boolean = false


    override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
        try {
            // When already bound, the method reports hasPrinter directly without binding again,
            // and a RemoteException counts as failure.
            if (_printerService != null){
                try {
                    if (InnerPrinterManager.getInstance().hasPrinter(_printerService)) {
                        callBack.onSuccess()
                    } else {
                        callBack.onFail()
                    }
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    callBack.onFail()
                }
                return
            }

            // The outcome arrives later on the callback, not in this call; any exception thrown
            // while binding is caught below and reported as failure.
            InnerPrinterManager.getInstance().bindService(
                context,
                object : InnerPrinterCallback() {
                    override fun onConnected(service: SunmiPrinterService) {
                        // The setting reads as 0 when absent. A value of 0 fails without storing
                        // the service, so the next connect binds again.
                        val sunmiPrinter = Settings.Global.getInt(
                            context.contentResolver,
                            "sunmi_printer",
                            0
                        )
                        if (sunmiPrinter == 0) {
                            callBack.onFail()
                            return
                        }
                        _printerService = service

                        try {
                            Logger.logD("paperSize :" + _printerService?.printerPaper)
                            // printerPaper 1 maps to 58 mm and any other value to 80 mm. Nothing
                            // is set if parameter is null, and a RemoteException leaves the
                            // previous size in place.
                            parameter?.paperSize = if (_printerService?.printerPaper == 1) {
                                PaperSize.PRINTER_58_MM
                            } else {
                                PaperSize.PRINTER_80_MM
                            }
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }


                        try {
                            _isConnect = InnerPrinterManager.getInstance()
                                .hasPrinter(_printerService)
                        } catch (e: RemoteException) {
                            _isConnect = false
                            e.printStackTrace()
                        }

                        if (_isConnect) {
                            Logger.logD("connect成功")
                            callBack.onSuccess()
                        } else {
                            callBack.onFail()
                        }
                    }

                    // Clearing both fields turns later print calls into no-ops and makes isConnect
                    // false; the same callBack may already have received onSuccess before this
                    // onFail.
                    override fun onDisconnected() {
                        Logger.logE("connect失败")
                        _printerService = null
                        _isConnect = false
                        callBack.onFail()
                    }
                })
        } catch (e: Exception) {
            callBack.onFail()
            e.printStackTrace()
        }
    }

    override fun disconnect(context: Context, callBack: PrinterCallBack) {
        try {
            // Unbinding uses a callback like connect's but without the setting check. Its
            // onConnected stores the service again and reports hasPrinter, while onDisconnected
            // clears the state and reports failure.
            InnerPrinterManager.getInstance()
                .unBindService(context, object : InnerPrinterCallback() {
                    override fun onConnected(service: SunmiPrinterService) {
                        _printerService = service

                        try {
                            _isConnect = InnerPrinterManager.getInstance()
                                .hasPrinter(_printerService)
                        } catch (e: RemoteException) {
                            _isConnect = false
                            e.printStackTrace()
                        }

                        if (_isConnect) {
                            callBack.onSuccess()
                        } else {
                            callBack.onFail()
                        }
                    }

                    override fun onDisconnected() {
                        _printerService = null
                        _isConnect = false
                        callBack.onFail()
                    }
                })
        } catch (e: Exception) {
            callBack.onFail()
            e.printStackTrace()
        }
    }

    override fun isConnect(): Boolean = _isConnect

    override fun destroy(context: Context, result: MethodChannel.Result?) {
    }

    /**
     * 设置字体是否加粗
     * @param fontBold true设置加粗
     */
    private fun setPrinterTextBold(fontBold: Boolean) {
        // Returning early when unbound means the raw fallback below never runs without a service.
        if (_printerService == null) return
        try {
            // Passes 1 when the flag is true and 2 when it is false; the italic, underline and
            // strike-through setters use the same values with their own keys.
            if (fontBold) {
                _printerService?.setPrinterStyle(1002, 1)
            } else {
                _printerService?.setPrinterStyle(1002, 2)
            }
        } catch (e: RemoteException) {
            // fall back to raw ESC commands
            if (fontBold) {
                _printerService?.sendRAWData(ESCUtil.boldOn(), null)
            } else {
                _printerService?.sendRAWData(ESCUtil.boldOff(), null)
            }
        }
    }

    /**
     * 设置字体是否斜体
     * @param fontItalic true设置倾斜
     */
    private fun setPrinterTextItalic(fontItalic: Boolean) {
        try {
            if (fontItalic) {
                _printerService?.setPrinterStyle(1006, 1)
            } else {
                _printerService?.setPrinterStyle(1006, 2)
            }
        } catch (e: RemoteException) {
            // Italic has no raw fallback, so a failure is only logged.
            e.printStackTrace()
        }
    }

    /**
     * 设置字体是否有下划线
     * @param fontUnderLine true设置下划线
     */
    private fun setPrinterUnderLine(fontUnderLine: Boolean) {
        try {
            if (fontUnderLine) {
                _printerService?.setPrinterStyle(1003, 1)
            } else {
                _printerService?.setPrinterStyle(1003, 2)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
            // Underline falls back to raw ESC bytes like bold, after logging the exception.
            if (fontUnderLine) {
                _printerService?.sendRAWData(ESCUtil.underlineWithOneDotWidthOn(), null)
            } else {
                _printerService?.sendRAWData(ESCUtil.underlineOff(), null)
            }
        }
    }

    /**
     * 设置字体是否有删除线
     * @param fontStrikeThrough true设置删除线
     */
    private fun setPrinterTextStrikeThrough(fontStrikeThrough: Boolean) {
        try {
            if (fontStrikeThrough) {
                _printerService?.setPrinterStyle(1005, 1)
            } else {
                _printerService?.setPrinterStyle(1005, 2)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printText(text: String, style: PrinterTextStyle) {
        Logger.logD("printText($text), fontSize(${style.fontSize})")
        // All four flags are restated on every call before the text, so no style carries over from
        // the previous call's flags.
        setPrinterTextBold(style.fontBold)
        setPrinterTextItalic(style.fontItalic)
        setPrinterUnderLine(style.fontUnderLine)
        setPrinterTextStrikeThrough(style.fontStrikeThrough)

        var fontSize: Float = 24.0f
        // Sizes under 12 print at 24; otherwise the size is doubled, so 24 gives 48. If fontSize
        // is an integer type, the division first rounds down to a multiple of 12, so 30 also gives
        // 48.
        if (style.fontSize < 12) {
            fontSize = 24.0f
        } else {
            fontSize = (style.fontSize / 12 * 12 * 2.0f)
        }
        Logger.logD("fontSize :" + fontSize)
        try {
            // Size and text are sent as separate calls with null callbacks, so no print result
            // reaches the caller.
            _printerService?.setFontSize(fontSize, null)
            _printerService?.printText(text, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>,
    ) {
        try {
            // contentWidths is not used. The three lists are passed as parallel arrays, and the
            // base class's columnsLine is not used here.
            _printerService?.printColumnsString(
                colsTextArr.toTypedArray(),
                colsWidthArr.toIntArray(),
                colsAlign.toIntArray(), null
            )
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printImage(image: String) {
        try {
            // Only RemoteException is caught, so malformed Base64 throws IllegalArgumentException
            // out of this method. Bytes that are not an image decode to a null bitmap, which is
            // passed on as is.
            val imagebytes = Base64.decode(image, Base64.DEFAULT)
            _printerService?.printBitmap(BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.size), null)

        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printBarCode(data: String, style: PrinterBarCodeStyle) {
        try {
            _printerService?.printBarCode(
                data,
                style.symbology,
                style.height,
                style.width,
                style.textPosition,
                null
            )
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printQRCode(data: String) {
        try {
            // Every QR code uses the fixed arguments 4 and 3, so callers cannot choose them.
            _printerService?.printQRCode(data, 4, 3, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printLine(line: Int) {
        try {
            // line is passed straight to lineWrap as the number of lines to feed.
            _printerService?.lineWrap(line, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun setAlignment(alignment: Int) {
        try {
            // The alignment value is passed through unchecked; the service decides what it means.
            _printerService?.setAlignment(alignment, null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun reset() {
        Logger.logD("_printerService :" + _printerService)
        try {
            // printerInit gets no callback, so reset reports nothing back.
            _printerService?.printerInit(null)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun cut(result: MethodChannel.Result?) {
        Logger.logD("_printerService :" + _printerService)
        try {
            // ResultCallback answers the Result later; only a RemoteException here answers false
            // at once.
            _printerService?.cutPaper(ResultCallback(result))
        } catch (e: RemoteException) {
            e.printStackTrace()
            result?.success(false)
        }
    }

    override fun openDrawer(result: MethodChannel.Result?) {
        // Answers false when unbound but does not return. The openDrawer call below then does
        // nothing through ?., so the Result is not answered twice.
        if (_printerService == null) result?.success(false)
        try {
            _printerService?.openDrawer(ResultCallback(result))
        } catch (e: RemoteException) {
            e.printStackTrace()
            result?.success(false)
        }
    }

    /**
     * Maps the paper size to a width and falls back to the 58 mm width, 384, when the size is null
     * or not listed.
     */
    override fun getPaperSizeWidth(): Int {
        return when (parameter?.paperSize) {
            PaperSize.PRINTER_58_MM -> 384
            PaperSize.PRINTER_80_MM -> 557
            PaperSize.PRINTER_40X30_MM -> 270
            PaperSize.PRINTER_50X30_MM -> 370
            PaperSize.PRINTER_80X60_MM -> 610
            else -> 384
        }
    }

    /**
     * Sun Mi machine built-in printer does not support the current command
     */
    override fun sendTsc(result: MethodChannel.Result?) {
        // Answers false at once so the Flutter call completes instead of waiting.
        result?.success(false)
    }

    /**
     * Sun Mi machine built-in printer does not support the current command
     */
    override fun printTextTsc(x: Double, y: Double, xMultiplication: Int, yMultiplication: Int, content: String) {

    }

    /**
     * Sun Mi machine built-in printer does not support the current command
     */
    override fun tscAddHome() {

    }

    /**
     * Adapts the service's result callbacks to one MethodChannel.Result; when the Result is null,
     * only the logging takes effect.
     */
    class ResultCallback(private val result: MethodChannel.Result?) : InnerResultCallback() {

        override fun onRunResult(isSuccess: Boolean) {
            Logger.logD("onRunResult($isSuccess)")
            result?.success(isSuccess)
        }

        /**
         * The parameter shadows the field named result, which is why the other overrides write
         * this.result; returned strings are ignored.
         */
        override fun onReturnString(result: String?) {

        }

        /**
         * The error is reported with the numeric code as a string for the error code and msg as
         * the message.
         */
        override fun onRaiseException(code: Int, msg: String?) {
            Logger.logD("onRaiseException($code, $msg)")
            this.result?.error(code.toString(), msg, null)
        }

        override fun onPrintResult(code: Int, msg: String?) {
            Logger.logD("onPrintResult($code, $msg)")
            // 0 is success, which onRunResult has already answered.
            if (code != 0) this.result?.error(code.toString(), msg, null)
        }
    }
}
