/*
 * Drives an external printer through one of several vendor delegates. The manufacturer in
 * parameter at the first connect picks the delegate, and each later connect reuses it and hands it
 * the current parameter. Every other method forwards to that delegate. When none was created,
 * those methods do nothing or return false or 0. Unlike the inner printer, TSC calls such as
 * sendTsc, printTextTsc and tscAddHome are forwarded here.
 */
package com.norvelor.printer.flutter_printer.usb

import android.content.Context
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterManufacturer
import com.norvelor.printer.flutter_printer.PrinterParameter
import com.norvelor.printer.flutter_printer.PrinterTextStyle
import com.norvelor.printer.flutter_printer.delegate.GPrinterDelegate
import com.norvelor.printer.flutter_printer.delegate.PrinterDelegate
import com.norvelor.printer.flutter_printer.delegate.SunMiPrinterDelegate
import com.norvelor.printer.flutter_printer.delegate.XPrinterDelegate
import io.flutter.plugin.common.MethodChannel

/**
 * USB or Bluetooth printer that picks its delegate by manufacturer on the first connect. Every
 * delegate is built with the printer's connect type, USB unless given.
 */
class UsbPrinter(private val connectType: PrinterConnectType = PrinterConnectType.USB) : IPrinter {
    /**
     * Stays null when the manufacturer matches no branch, which turns every forwarding call below
     * into a no-op.
     */
    private var delegate: PrinterDelegate? = null
    override var parameter: PrinterParameter? = null

    override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
        // Logs the manufacturer value that the when below matches on, including null.
        Logger.logD("usb parameter?.manufacturer: ${parameter?.manufacturer}")
        //厂家
        if (delegate == null) {
            // Runs only while delegate is null, and destroy here does not clear it, so the first
            // manufacturer's delegate is kept. An unknown or null manufacturer leaves delegate
            // null, and connect then answers callBack.onFail().
            when (parameter?.manufacturer) {
                PrinterManufacturer.X_PRINTER -> {
                    delegate = XPrinterDelegate(connectType = connectType)
                }

                // Uses the same XPrinterDelegate class as X_PRINTER, built with the same connect
                // type.
                PrinterManufacturer.SPRT_PRINTER -> {
                    delegate = XPrinterDelegate(connectType = connectType)
                }

                PrinterManufacturer.SAN_MI -> {
                    delegate = SunMiPrinterDelegate(connectType = connectType)
                }

                PrinterManufacturer.GP_PRINTER -> {
                    delegate = GPrinterDelegate(connectType = connectType)
                }

                else -> {}
            }
        }

        // Assigned before connect, so the delegate sees the newest parameter even when it was
        // built on an earlier call.
        delegate?.parameter = parameter
        delegate?.connect(context, address, callBack) ?: callBack.onFail()
    }

    override fun disconnect(context: Context, callBack: PrinterCallBack) {
        // A null delegate means no connect ever matched a manufacturer, so disconnect fails at
        // once.
        if (delegate == null) {
            callBack.onFail()
            return
        }
        delegate?.disconnect(context, callBack)
    }

    override fun isConnect(): Boolean {
        return delegate?.isConnect() ?: false
    }

    override fun reset() {
        delegate?.reset()
    }
    override fun printText(text: String, style: PrinterTextStyle) {
        delegate?.printText(text, style)
    }


    override fun printTextTsc(
        x: Double,
        y: Double,
        xMultiplication: Int,
        yMultiplication: Int,
        content: String,
    ) {
        delegate?.printTextTsc(x, y, xMultiplication, yMultiplication, content)
    }

    override fun printImage(image: String) {
        delegate?.printImage(image)
    }

    override fun printBarCode(data: String, style: PrinterBarCodeStyle) {
        delegate?.printBarCode(data, style)
    }

    override fun printQRCode(data: String) {
        delegate?.printQRCode(data)
    }

    override fun printLine(line: Int) {
        delegate?.printLine(line)
    }

    override fun setAlignment(alignment: Int) {
        delegate?.setAlignment(alignment)
    }

    override fun cut(result: MethodChannel.Result?) {
        delegate?.cut(result)
    }

    override fun destroy(context: Context, result: MethodChannel.Result?) {
        delegate?.destroy(context, result)
    }

    override fun openDrawer(result: MethodChannel.Result?) {
        delegate?.openDrawer(result)
    }

    override fun getPaperSizeWidth(): Int {
        // Returns 0 when no delegate exists, as the inner printer does.
        return delegate?.getPaperSizeWidth() ?: 0
    }

    override fun sendTsc(result: MethodChannel.Result?) {
        delegate?.sendTsc(result)
    }

    override fun tscAddHome() {
        delegate?.tscAddHome()
    }

    /**
     * The column lists pass through unchanged, and a null contentWidths is forwarded as null.
     */
    override fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>,
    ) {
        delegate?.printColumnsStringPos(colsTextArr, colsWidthArr, contentWidths, colsAlign)
    }
}
