/*
 * Bridges a Flutter method channel to printer objects supplied by subclasses. Each incoming call
 * is dispatched by name in onMethodCall to a private handler. Most handlers read the address from
 * the first list argument, get an IPrinter for it through getPrinter, read further settings from
 * the second argument and answer the Flutter result. Subclasses supply getPrinter, initParam and
 * destroy, and may override connect. printerChannel and applicationContext are set in
 * onAttachedToEngine, so handlers and deviceState events depend on that having run first.
 */
package com.norvelor.printer.flutter_printer

import android.content.Context
import android.text.TextUtils

import com.google.gson.Gson
import com.norvelor.printer.flutter_printer.Logger.logD
import com.norvelor.printer.flutter_printer.Logger.logW
import com.sunmi.externalprinterlibrary.api.PrinterException

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The constructor's name becomes the channel name, so Dart must open a channel with exactly this
 * string.
 */
abstract class AbsPrinterPlugin(private val name: String) : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware {

    /**
     * Used both to receive calls and to push deviceState events from connect and disconnect; only
     * the class hierarchy can replace it.
     */
    lateinit var printerChannel: MethodChannel
        protected set
    /**
     * Handed to IPrinter.connect and disconnect; as a lateinit it throws if read before
     * onAttachedToEngine.
     */
    lateinit var applicationContext: Context


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Logger.logD("onAttachedToEngine: $name")
        printerChannel = MethodChannel(binding.binaryMessenger, name)
        printerChannel.setMethodCallHandler(this)
        applicationContext = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is removed; printerChannel itself stays assigned, so callbacks arriving
        // later can still invoke methods on it.
        printerChannel.setMethodCallHandler(null)
    }

    /**
     * Every handler here resolves its printer through this, sometimes with a null address when the
     * first argument is not a String.
     */
    abstract fun getPrinter(address: String?): IPrinter


    /**
     * Expects call.arguments to be a list whose first element is the address; a non-String first
     * element gives null, while a non-list argument throws.
     */
    fun getAddress(call: MethodCall): String? {
        val arguments = call.arguments as List<Any>
        return arguments[0] as? String
    }

    /**
     * Unknown method names match no branch, so no answer is ever sent for them.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        logD("method: ${call.method}")
        try {
            when (call.method) {
                "disconnect" -> disconnect(call, result)
                "destroy" -> destroy(call, result)
                "reconnect" -> {
                    logD("reconnect")
                    connect(call, result)
                }
                "connect" -> {
                    logD("connect")
                    connect(call, result)
                }
                "isConnect" -> isConnect(call, result)
                "openDrawer" -> openDrawer(call, result)
                "initParam" -> initParam(call, result)
                "getAddress" -> {
                    // Always answers null, without looking up any printer.
                    result.success(null)
                }
                "reset" -> reset(call, result)
                "printText" -> printText(call, result)
                "printLine" -> printLine(call, result)
                "printBarCode" -> printBarCode(call, result)
                "printImage" -> printImage(call, result)
                "printQrcode" -> printQRCode(call, result)
                "printColumnsStringPos" -> printColumnsStringPos(call, result)
                "cut" -> cut(call, result)
                "sendTsc" -> sendTsc(call, result)
                "getPrinterType" -> getPrinterType(call, result)
                "setPrinterType" -> setPrinterType(call, result)
                "setAlignment" -> setAlignment(call, result)
                "tscAddHome" -> tscAddHome(call, result)
                "setPaperSize" -> setPaperSize(call, result)
                "getPaperSize" -> getPaperSize(call, result)
                "getPaperSizeWidth" -> getPaperSizeWidth(call, result)
                "printTextTsc" -> printTextTsc(call, result)
            }
        } catch (e: Exception) {
            // Any exception from a handler lands here, and Dart receives null rather than an
            // error; handlers that already answered before throwing would get a second reply.
            e.printStackTrace()
            result.success(null)
        }
    }

    private fun printTextTsc(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        val args = call.arguments as List<Any>
        // The second argument must be a map, and the casts below are strict: x and y must arrive
        // as Double and the multipliers as Int, otherwise the call ends in the null answer from
        // onMethodCall.
        val map = args[1] as Map<*, *>
        val x = map["x"] as Double
        val y = map["y"] as Double
        val xMultiplication = map["xMultiplication"] as Int
        val yMultiplication = map["yMultiplication"] as Int
        val content = map["content"] as String
        printer.printTextTsc(x, y, xMultiplication, yMultiplication, content)
        result.success(true)
    }

    private fun sendTsc(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        // The printer is given the result and is responsible for answering it.
        printer.sendTsc(result)
    }

    private fun getPaperSize(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        // Answers null when the printer has no parameter yet, otherwise the paper size's type
        // string.
        result.success(printer.parameter?.paperSize?.type)
    }

    private fun setPaperSize(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        val arguments = call.arguments as List<Any>
        val paperSize = arguments[1] as? String
        // A missing or non-String size leaves the setting untouched; an unrecognised string falls
        // back to 80 mm.
        paperSize?.let {
            printer.parameter?.paperSize = when (paperSize) {
                PaperSize.PRINTER_58_MM.type -> PaperSize.PRINTER_58_MM
                PaperSize.PRINTER_80_MM.type -> PaperSize.PRINTER_80_MM
                PaperSize.PRINTER_80X60_MM.type -> PaperSize.PRINTER_80X60_MM
                PaperSize.PRINTER_50X30_MM.type -> PaperSize.PRINTER_50X30_MM
                PaperSize.PRINTER_40X30_MM.type -> PaperSize.PRINTER_40X30_MM
                else -> PaperSize.PRINTER_80_MM
            }
        }
        // Answers true even when the printer has no parameter and nothing was stored.
        result.success(true)
    }

    private fun getPrinterType(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        result.success(printer.parameter?.printerType)
    }

    private fun setPrinterType(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        val arguments = call.arguments as List<Any>
        val printerType = arguments[1] as? Int
        // A missing or non-Int value leaves the type unchanged, yet the call still answers true.
        printerType?.let { printer.parameter?.printerType = it }
        result.success(true)
    }

    private fun getPaperSizeWidth(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        result.success(printer.getPaperSizeWidth())
    }

    private fun tscAddHome(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        printer.tscAddHome()
        result.success(true)
    }

    //type Int alignType，缺省为 0
    @Throws(PrinterException::class)
    private fun setAlignment(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as List<Any>
        val type = arguments[1] as? Int
        val printer = getPrinter(getAddress(call))
        // Missing or non-Int type falls back to 0.
        printer.setAlignment(type ?: 0)
        result.success(true)
    }

    @Throws(PrinterException::class)
    private fun printLine(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as List<Any>
        val intervalLine = arguments[1] as? Int
        // Missing count defaults to 1 line.
        getPrinter(getAddress(call)).printLine(intervalLine ?: 1)
        result.success(true)
    }

    // 在 IO 线程执行切纸
    private fun cut(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        // Runs in GlobalScope, so the job outlives this call; the printer answers the result, and
        // anything thrown inside the coroutine is outside onMethodCall's try block.
        GlobalScope.launch(Dispatchers.IO) {
            printer.cut(result)
        }
    }

    private fun disconnect(call: MethodCall, result: MethodChannel.Result) {
        logD("AbsPrinterPlugin disconnect")
        val printer = getPrinter(getAddress(call))

        // The result is answered only from the callback, so Dart waits until the printer reports
        // the outcome.
        printer.disconnect(applicationContext, object : PrinterCallBack {
            override fun onSuccess() {
                // The event carries the parameter's name, as connect's does.
                val printerDevice = PrinterDevice(
                    name = printer.parameter?.name,
                    deviceID = printer.parameter?.address,
                    printerType = printer.parameter?.printerType,
                    manufacturerId = printer.parameter?.manufacturer?.type,
                    state = DeviceConnectState.Disconnected.state
                )
                logD("AbsPrinterPlugin disconnect onSuccess")
                // The event is sent before the result, so Dart listeners see the Disconnected
                // state no later than the true reply.
                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                result.success(true)
            }

            override fun onFail(isCallBack: Boolean) {
                logD("AbsPrinterPlugin disconnect onFail")
                // No deviceState event is sent on failure, unlike connect.
                result.success(false)
            }
        })

    }

    private fun initParam(call: MethodCall, result: MethodChannel.Result) {
        // Unlike the other handlers, arguments here is a map, not a list with the address first.
        val params = call.arguments as Map<*, *>

        val paperSizeType = params["paperSize"] as? String
        // Unknown or missing size strings map to 80 mm, the same fallback as setPaperSize.
        val paperSize = when (paperSizeType) {
            PaperSize.PRINTER_58_MM.type -> PaperSize.PRINTER_58_MM
            PaperSize.PRINTER_80_MM.type -> PaperSize.PRINTER_80_MM
            PaperSize.PRINTER_80X60_MM.type -> PaperSize.PRINTER_80X60_MM
            PaperSize.PRINTER_50X30_MM.type -> PaperSize.PRINTER_50X30_MM
            PaperSize.PRINTER_40X30_MM.type -> PaperSize.PRINTER_40X30_MM
            else -> PaperSize.PRINTER_80_MM
        }

        val manufacturerId = params["manufacturer"] as? Int
        // Unknown or missing manufacturer ids fall back to SAN_MI.
        val manufacturer = when (manufacturerId) {
            PrinterManufacturer.SAN_MI.type -> PrinterManufacturer.SAN_MI
            PrinterManufacturer.GP_PRINTER.type -> PrinterManufacturer.GP_PRINTER
            PrinterManufacturer.X_PRINTER.type -> PrinterManufacturer.X_PRINTER
            PrinterManufacturer.SPRT_PRINTER.type -> PrinterManufacturer.SPRT_PRINTER
            else -> PrinterManufacturer.SAN_MI
        }
        logD("init connect manufacturer: $manufacturerId")

        // These three are strict casts, so a missing or mistyped printerType, address or name
        // throws before the subclass hook runs, and Dart gets null.
        val printerType = params["printerType"] as Int
        val address = params["address"] as String
        val name = params["name"] as String

        initParam(PrinterParameter(address, name, paperSize, manufacturer, printerType))

        result.success(true)
    }

    /**
     * Receives the parameters decoded by the handler above; what the subclass keeps from them is
     * not decided here.
     */
    abstract fun initParam(parameter: PrinterParameter)

    @Throws(PrinterException::class)
    abstract fun destroy(call: MethodCall, result: MethodChannel.Result)

    @Throws(PrinterException::class)
    private fun isConnect(call: MethodCall, result: MethodChannel.Result) {
        result.success(getPrinter(getAddress(call)).isConnect())
    }

    open fun connect(call: MethodCall, result: MethodChannel.Result) {
        val printer = getPrinter(getAddress(call))
        // Guards the single allowed answer to result, because the printer may report success or
        // failure more than once.
        var isAlready = false
        // Also serves "reconnect", which takes the same path.
        printer.connect(applicationContext, getAddress(call), object : PrinterCallBack {
            override fun onSuccess() {
                val printerDevice = PrinterDevice(
                    name = printer.parameter?.name,
                    deviceID = printer.parameter?.address,
                    printerType = printer.parameter?.printerType,
                    manufacturerId = printer.parameter?.manufacturer?.type,
                    state = DeviceConnectState.Connected.state
                )
                logD("connect onSuccess")
                // Each success emits a Connected event, but only the first outcome answers result.
                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                // Example: onFail(false), then onSuccess gives a Disconnected event, a Connected
                // event and the reply true; a later onSuccess only sends the event.
                if (isAlready) return
                result.success(true)
                isAlready = true
            }

            override fun onFail(isCallBack: Boolean) {
                val printerDevice = PrinterDevice(
                    name = printer.parameter?.name,
                    deviceID = printer.parameter?.address,
                    printerType = printer.parameter?.printerType,
                    manufacturerId = printer.parameter?.manufacturer?.type,
                    state = DeviceConnectState.Disconnected.state
                )
                logD("connect onFail")
                // A failure always notifies Dart through deviceState, whether or not it settles
                // the pending call.
                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                // With isCallBack false the failure is reported only as an event, and result stays
                // open for a later success or failure; with true it answers false unless already
                // answered.
                if (isCallBack) {
                    if (!isAlready)
                        result.success(false)
                    isAlready = true
                }
            }
        })
    }

    // 文字打印 text textStyle(PrinterTextStyle)
    private fun printText(call: MethodCall, result: MethodChannel.Result) {
        // This handler catches its own exceptions, so failures reach Dart as false rather than the
        // null produced by onMethodCall.
        try {
            val arguments = call.arguments as List<Any>
            val map = arguments[1] as? Map<*, *>
            // A missing map or text gives an empty string; a text value that is present but not a
            // String throws and answers false.
            val text = map?.get("text") as String? ?: ""
            val textStyleMap = map?.get("textStyle") as? Map<*, *>
            // Style defaults when absent: font size 17, line space 70, offset 0, all flags false.
            val fontSize = textStyleMap?.get("fontSize") as? Int ?: 17
            val fontBold = textStyleMap?.get("fontBold") as? Boolean ?: false
            val fontItalic = textStyleMap?.get("fontItalic") as? Boolean ?: false
            val fontUnderLine = textStyleMap?.get("fontUnderLine") as? Boolean ?: false
            val fontStrikeThrough = textStyleMap?.get("fontStrikeThrough") as? Boolean ?: false
            val isCompress = textStyleMap?.get("textStyleMap") as? Boolean ?: false
            val lineSpace = textStyleMap?.get("lineSpace") as? Int ?: 70
            val textOffset = textStyleMap?.get("textOffset") as? Int ?: 0
            val printerTextStyle =
                PrinterTextStyle(
                    fontSize = fontSize,
                    fontBold = fontBold,
                    fontItalic = fontItalic,
                    fontUnderLine = fontUnderLine,
                    fontStrikeThrough = fontStrikeThrough,
                    isCompress = isCompress,
                    lineSpace = lineSpace,
                    textOffset = textOffset
                )
            // Empty text skips the printer call but still answers true.
            if (!TextUtils.isEmpty(text)) {
                getPrinter(getAddress(call)).printText(text, printerTextStyle)
            }
            result.success(true)
        } catch (e: Exception) {
            // 打印失败时返回false
            result.success(false)
            logW(e.toString())
        }

    }

    // 多列打印：strings 各列内容，aligns 各列对齐方式，widths 各列宽度，contentWidths 内容区域宽度
    @Throws(PrinterException::class)
    private fun printColumnsStringPos(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as List<Any>
        // strings, aligns, widths and contentWidths must all be present as lists; a missing one
        // makes a cast throw and onMethodCall answers null.
        val map = arguments[1] as Map<*, *>
        val strings = map["strings"] as List<*>
        val aligns = map["aligns"] as List<*>
        val widths = map["widths"] as? List<*>
        val contentWidths = map["contentWidths"] as List<*>

        val printer = getPrinter(getAddress(call))
        // The element-type casts are unchecked, so non-String or non-Int entries are not detected
        // here but only where the printer reads them.
        printer.printColumnsStringPos(
            colsTextArr = strings as List<String>,
            colsWidthArr = widths as List<Int>,
            contentWidths = contentWidths as? List<Int>,
            colsAlign = aligns as List<Int>,
        )
        result.success(true)
    }


    // type String imgAddress
    @Throws(PrinterException::class)
    private fun printImage(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as List<Any>
        val imgAddress = arguments[1] as? String
        val printer = getPrinter(getAddress(call))
        // A missing or non-String path is passed on as an empty string rather than rejected.
        printer.printImage(imgAddress ?: "")
        result.success(true)
    }


    private fun printQRCode(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as List<Any>
        val data = args[1] as? String
        // Missing data is sent as an empty string; unlike printText, the printer is still called.
        getPrinter(getAddress(call)).printQRCode(data ?: "")
        result.success(true)
    }

    // data native String 打印数据
    // barCodeStyle native Map barCode样式数据
    private fun printBarCode(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as List<Any>
        val arg = args[1] as? Map<*, *>
        // Empty or missing data still reaches the printer, unlike printText.
        val data = arg?.get("data") as String? ?: ""
        val barCodeStyleMap = arg?.get("barCodeStyle") as? Map<*, *>
        // Absent style fields default to width 2, height 162, symbology 8 and text position 2.
        val width = barCodeStyleMap?.get("width") as? Int ?: 2
        val height = barCodeStyleMap?.get("height") as? Int ?: 162
        val symbology = barCodeStyleMap?.get("symbology") as? Int ?: 8
        val textPosition = barCodeStyleMap?.get("textPosition") as? Int ?: 2
        val barCodeStyle = PrinterBarCodeStyle(
            width = width,
            height = height,
            symbology = symbology,
            textPosition = textPosition
        )
        getPrinter(getAddress(call)).printBarCode(data, barCodeStyle)
        result.success(true)
    }

    // 重置打印机
    @Throws(PrinterException::class)
    private fun reset(call: MethodCall, result: MethodChannel.Result) {
        // Printer failures propagate to onMethodCall, which answers null instead of true.
        getPrinter(getAddress(call)).reset()
        result.success(true)
    }

    // 打开钱箱
    private fun openDrawer(call: MethodCall, result: MethodChannel.Result) {
        // As with cut and sendTsc, the printer answers the result itself, here on the calling
        // thread.
        getPrinter(getAddress(call)).openDrawer(result)
    }
}
