/*
 * Forwards every Flutter engine and activity lifecycle callback to three sub-plugins: Bluetooth,
 * inner and USB. Each callback passes the same binding to all three in a fixed order, Bluetooth
 * first, then inner, then USB. This class keeps no state beyond the three instances, and each
 * sub-plugin manages its own. If one sub-plugin throws, the ones after it in that order are not
 * called for that event.
 */
package com.norvelor.printer.flutter_printer

import com.norvelor.printer.flutter_printer.bluetooth.BluetoothPrinterPlugin
import com.norvelor.printer.flutter_printer.inner.InnerPrinterPlugin
import com.norvelor.printer.flutter_printer.usb.UsbPrinterPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FlutterPrinterPlugin : FlutterPlugin, ActivityAware {

    /**
     * The three sub-plugins are created once with this object and reused across every engine and
     * activity reattachment instead of being rebuilt per binding.
     */
    private val bluetoothPrinterPlugin: BluetoothPrinterPlugin = BluetoothPrinterPlugin()
    private val innerPrinterPlugin: InnerPrinterPlugin = InnerPrinterPlugin()
    private val usbPrinterPlugin = UsbPrinterPlugin()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Only engine attachment is logged; the other lifecycle callbacks forward without logging.
        Logger.logD("FlutterPrinterPlugin#onAttachedToEngine")
        bluetoothPrinterPlugin.onAttachedToEngine(flutterPluginBinding)
        innerPrinterPlugin.onAttachedToEngine(flutterPluginBinding)
        usbPrinterPlugin.onAttachedToEngine(flutterPluginBinding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        bluetoothPrinterPlugin.onDetachedFromEngine(binding)
        innerPrinterPlugin.onDetachedFromEngine(binding)
        usbPrinterPlugin.onDetachedFromEngine(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        bluetoothPrinterPlugin.onAttachedToActivity(binding)
        innerPrinterPlugin.onAttachedToActivity(binding)
        usbPrinterPlugin.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        bluetoothPrinterPlugin.onDetachedFromActivityForConfigChanges()
        innerPrinterPlugin.onDetachedFromActivityForConfigChanges()
        usbPrinterPlugin.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        bluetoothPrinterPlugin.onReattachedToActivityForConfigChanges(binding)
        innerPrinterPlugin.onReattachedToActivityForConfigChanges(binding)
        usbPrinterPlugin.onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivity() {
        bluetoothPrinterPlugin.onDetachedFromActivity()
        innerPrinterPlugin.onDetachedFromActivity()
        usbPrinterPlugin.onDetachedFromActivity()
    }

}
