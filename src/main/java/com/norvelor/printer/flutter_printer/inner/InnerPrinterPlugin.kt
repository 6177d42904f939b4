/*
 * Flutter plugin on the inner_printer channel that keeps one InnerPrinter per address. initParam
 * must run first for an address; it builds the printer and stores it. getPrinter then returns that
 * printer for each channel call and throws for an address that was never registered. connect
 * answers Flutter through a PrinterCallBack. destroy disconnects the printer, tears it down and
 * removes its entry, so later calls for that address throw until initParam runs again.
 */
package com.norvelor.printer.flutter_printer.inner

import com.norvelor.printer.flutter_printer.AbsPrinterPlugin
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterParameter
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class InnerPrinterPlugin : AbsPrinterPlugin("inner_printer") {
    companion object {
        /**
         * Lives in the companion object, so every instance of this plugin shares one map keyed by
         * PrinterParameter.address.
         */
        private val printerMap = mutableMapOf<String, InnerPrinter>()
    }

    override fun initParam(parameter: PrinterParameter) {
        Logger.logD("initParam")
        val printer = InnerPrinter()
        printer.parameter = parameter
        // A second initParam with the same address replaces the stored printer without calling
        // anything on the old one.
        printerMap[parameter.address] = printer
    }

    override fun getPrinter(address: String?): IPrinter {
        // A null address is never a key here, so it throws as well.
        if (!printerMap.containsKey(address)) {
            throw RuntimeException("请先初始化initParam方法")
        }
        Logger.logD("printer address :$address, name: ${printerMap[address]!!.parameter?.name}")
        return printerMap[address]!!
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Logger.logD("inner onAttachedToActivity")
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {

    }

    override fun connect(call: MethodCall, result: MethodChannel.Result) {
        getPrinter(getAddress(call)).connect(applicationContext, getAddress(call), object : PrinterCallBack {
            override fun onSuccess() {
                Logger.logD("connect onSuccess")
                result.success(true)
            }

            override fun onFail(isCallBack: Boolean) {
                Logger.logD("connect onFail")
                // Only a failure with isCallBack set answers Flutter; otherwise this callback
                // sends result no reply.
                if (isCallBack) {
                    result.success(false)
                }
            }
        })
    }

    override fun destroy(call: MethodCall, result: MethodChannel.Result) {
        val address = getAddress(call)
        val printer = getPrinter(address)
        printer.disconnect(applicationContext, object : PrinterCallBack {
            override fun onSuccess() {
                result.success(true)
            }

            override fun onFail(isCallBack: Boolean) {
                result.success(false)
            }
        })
        printer.destroy(applicationContext, result)

        // Removed last, after disconnect and destroy have both been called on the printer.
        printerMap.remove(address)
    }
}
