/*
 * Wraps a built-in printer behind IPrinter by forwarding each call to a delegate, which is chosen
 * from parameter when connect first runs. Set parameter before calling connect. Until a delegate
 * exists, print and setup calls do nothing and queries return false or 0. connect, disconnect and
 * openDrawer report failure in that state.
 */
package com.norvelor.printer.flutter_printer.inner

import android.content.Context
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.PrinterBarCodeStyle
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterManufacturer
import com.norvelor.printer.flutter_printer.PrinterParameter
import com.norvelor.printer.flutter_printer.PrinterTextStyle
import com.norvelor.printer.flutter_printer.delegate.PrinterDelegate
import com.norvelor.printer.flutter_printer.delegate.SunMiInnerPrinterDelegate
import io.flutter.plugin.common.MethodChannel

class InnerPrinter : IPrinter {
    /**
     * Null until connect picks one, and null again after destroy; every forwarding call below goes
     * through ?. on it.
     */
    private var delegate: PrinterDelegate? = null
    override var parameter: PrinterParameter? = null

    override fun connect(context: Context, address: String?, callBack: PrinterCallBack) {
        //厂家
        if (delegate == null) {
            // Only SAN_MI gets a delegate. Any other manufacturer, or a null parameter, leaves
            // delegate null, and connect answers callBack.onFail().
            if (parameter?.manufacturer == PrinterManufacturer.SAN_MI) {
                delegate = SunMiInnerPrinterDelegate()
            }
        }

        // Copied on every connect, so a parameter changed between connects also reaches a delegate
        // that already exists.
        delegate?.parameter = parameter
        delegate?.connect(context, address, callBack) ?: callBack.onFail()
    }

    override fun disconnect(context: Context, callBack: PrinterCallBack) {
        // With no delegate there is nothing to close, so the callback fails at once and nothing is
        // forwarded.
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
        // Cleared after the delegate's own cleanup, so the next connect builds a fresh delegate
        // from the current parameter.
        delegate = null
    }

    override fun openDrawer(result: MethodChannel.Result?) {
        // With no delegate, false is sent here and the forward below is skipped by ?., so result
        // gets exactly one answer.
        if (delegate == null) {
            result?.success(false)
        }
        delegate?.openDrawer(result)
    }

    override fun getPaperSizeWidth(): Int {
        // Falls back to 0 when no delegate exists.
        return delegate?.getPaperSizeWidth() ?: 0
    }

    override fun sendTsc(result: MethodChannel.Result?) {
        // Always answers false and never reaches the delegate, unlike tscAddHome below, which does
        // forward.
        result?.success(false)
    }

    override fun tscAddHome() {
        delegate?.tscAddHome()
    }

    override fun printColumnsStringPos(
        colsTextArr: List<String>,
        colsWidthArr: List<Int>,
        contentWidths: List<Int>?,
        colsAlign: List<Int>
    ) {
        delegate?.printColumnsStringPos(colsTextArr, colsWidthArr, contentWidths, colsAlign)
    }

    /**
     * Empty body, so TSC text sent to this printer is not passed on.
     */
    override fun printTextTsc(
        x: Double,
        y: Double,
        xMultiplication: Int,
        yMultiplication: Int,
        content: String,
    ) {
    }
}
