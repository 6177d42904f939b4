/*
 * Serves the "bluetooth_printer" channel on top of AbsPrinterPlugin. initParam builds a
 * Bluetooth-mode UsbPrinter for each address and stores it in a map shared by the whole process.
 * getPrinter and destroy look printers up in that map by address. getBluetoothDevices starts a
 * scan that streams the devices it finds back to Dart. The base onMethodCall runs first for every
 * call, and this class handles only getBluetoothDevices. Scanning needs the activity, which the
 * activity lifecycle callbacks set and clear; the scan receiver is unregistered whenever the
 * activity goes.
 */
package com.norvelor.printer.flutter_printer.bluetooth

import android.app.Activity
import com.google.gson.Gson
import com.norvelor.printer.flutter_printer.AbsPrinterPlugin
import com.norvelor.printer.flutter_printer.DeviceConnectState
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterDevice
import com.norvelor.printer.flutter_printer.PrinterManufacturer
import com.norvelor.printer.flutter_printer.PrinterParameter
import com.norvelor.printer.flutter_printer.usb.UsbPrinter
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges Bluetooth printers, keyed by MAC address, to the channel, and scans for them.
 */
class BluetoothPrinterPlugin : AbsPrinterPlugin("bluetooth_printer") {
    /**
     * Because the map lives in the companion, it outlives plugin instances and engines.
     */
    companion object {
        /**
         * Shared by every plugin instance, keyed by parameter.address.
         */
        private val printerMap = mutableMapOf<String, UsbPrinter>()
    }

    /**
     * Set only while attached to an activity; getBluetoothDevices cannot scan without it.
     */
    private var activity: Activity? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        super.onMethodCall(call, result)
        try {
            if (call.method == "getBluetoothDevices") {
                getBluetoothDevices(call, result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure to start a scan answers null instead of an error. Examples are no
            // attached activity, arguments that are not a list, or a list with fewer than two
            // items.
            result.success(null)
        }
    }

    override fun initParam(parameter: PrinterParameter) {
        Logger.logD("initParam bluetooth")
        val printer = UsbPrinter(PrinterConnectType.BLUETOOTH)
        printer.parameter = parameter
        // A repeated initParam for the same address replaces the earlier printer.
        printerMap[parameter.address] = printer
    }

    override fun getPrinter(address: String?): IPrinter {
        // A null or unknown address throws, so initParam must have run for that address first.
        if (!printerMap.containsKey(address)) throw RuntimeException("请先初始化initParam方法")
        return printerMap[address]!!
    }

    /**
     * Payload: the manufacturer id as in initParam. Every printer found so far in this scan goes out
     * through "scanResult"; the receiver is dropped when discovery finishes.
     */
    private fun getBluetoothDevices(call: MethodCall, result: MethodChannel.Result) {
        // Throws until onAttachedToActivity has run; the catch in onMethodCall turns that into a
        // null answer.
        val activity = activity!!
        // Index 1 of the argument list. A null or non-Int id falls back to SAN_MI below.
        val manufacturerId = (call.arguments as List<*>)[1] as? Int
        val manufacturer = PrinterManufacturer.values().firstOrNull { it.type == manufacturerId }
            ?: PrinterManufacturer.SAN_MI
        // Nothing is deduplicated, so a device reported twice appears twice in every later list.
        val found = ArrayList<PrinterDevice>()
        BluetoothManager.get().startScan(activity, manufacturer, object : BluetoothManager.ScanResultCallBack {
            override fun scanResult(name: String, address: String) {
                found.add(
                    PrinterDevice(
                        name = name,
                        deviceID = address,
                        printerType = PrinterConnectType.BLUETOOTH.type,
                        manufacturerId = manufacturer.type,
                        state = DeviceConnectState.Disconnected.state
                    )
                )
                // Sent to Dart as a JSON array string, not as a list.
                printerChannel.invokeMethod("scanResult", Gson().toJson(found))
            }

            override fun scanFinish() {
                BluetoothManager.get().unregisterReceiver(activity)
            }
        })
        // Answers as soon as the scan starts; devices arrive later through scanResult.
        result.success(true)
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
        // Removed after disconnect and destroy, so using this address again needs a new initParam.
        printerMap.remove(address)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * A configuration change counts as a full detach that unregisters the scan receiver; the
     * reattach callback restores the activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // Unregisters against the same activity that started the scan, before the reference is
        // dropped.
        activity?.let { BluetoothManager.get().unregisterReceiver(it) }
        activity = null
    }
}
