/*
 * Drives USB printers from Flutter by keeping one UsbPrinter per address in a shared companion
 * map, filled by initParam before any connect. connect finds the attached device whose vendor and
 * product ids match the address, then asks the user for USB permission if needed. The broadcast
 * receiver picks up that permission answer and goes on to connectPort. The waiting
 * MethodChannel.Result is parked in targetResult so the later permission or connect callback can
 * answer it and then clear it. Connection changes and detaches are pushed to Dart as JSON through
 * "deviceState", and scans through "scanResult".
 */
package com.norvelor.printer.flutter_printer.usb

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.google.gson.Gson
import com.norvelor.printer.flutter_printer.AbsPrinterPlugin
import com.norvelor.printer.flutter_printer.DeviceConnectState
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PrinterCallBack
import com.norvelor.printer.flutter_printer.PrinterConnectType
import com.norvelor.printer.flutter_printer.PrinterDevice
import com.norvelor.printer.flutter_printer.PrinterParameter
import com.sunmi.externalprinterlibrary.api.PrinterException

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UsbPrinterPlugin : AbsPrinterPlugin("usb_printer") {
    /**
     * Holds the result of a connect call that is still waiting on a permission or connect
     * callback; each path that answers it sets it back to null.
     */
    var targetResult: MethodChannel.Result? = null
    /**
     * Reused by every scan rather than rebuilt, so getUsbDevices clears it first.
     */
    private val deviceList: ArrayList<PrinterDevice> = ArrayList()
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ACTION_USB_PERMISSION == action) {
                val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    usbDevice?.let {
                        Logger.logD("权限通过 $usbDevice")
                        // The key is the decimal vendor id followed directly by the decimal
                        // product id, for example vendor 1155 and product 22304 give "115522304".
                        // A device with no UsbPrinter under that key answers the pending connect
                        // with false instead of connecting.
                        if (!printerMap.containsKey(it.vendorId.toString() + it.productId)) {
                            targetResult?.success(false)
                            targetResult = null
                        } else {
                            // connectPort answers targetResult later, from its own callback.
                            connectPort(it.vendorId.toString() + it.productId)
                        }
                    }
                } else {
                    // A refused permission answers the pending connect with false.
                    Logger.logD("权限拒绝 $usbDevice")
                    targetResult?.success(false)
                    targetResult = null
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                //usb 已断开, 获取连接的打印机数据

                val usbDevice: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                // The reported device is built from the detached UsbDevice itself, not from stored
                // parameters, so its name is the USB product name.
                usbDevice?.let { device ->
                    val printerDevice = PrinterDevice(
                        name = device.productName,
                        deviceID = device.vendorId.toString() + device.productId,
                        printerType = PrinterConnectType.USB.type,
                        state = DeviceConnectState.Disconnected.state,
                    )
                    Logger.logD("USB设备已断开 $printerDevice")
                    // A registered printer is reported once its disconnect has answered, whether it
                    // succeeded or failed. An unregistered device is reported right away.
                    if (printerMap.containsKey(printerDevice.deviceID)) {
                        val usbPrinter = getPrinter(printerDevice.deviceID)
                        usbPrinter.disconnect(context, object : PrinterCallBack {
                            override fun onSuccess() {
                                Logger.logD("USB Service disconnect")
                                printerChannel.invokeMethod(
                                    "deviceState",
                                    Gson().toJson(printerDevice)
                                )
                            }

                            override fun onFail(isCallBack: Boolean) {
                                Logger.logD("USB Service disconnect fail")
                                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                            }
                        })
                    } else {
                        Logger.logD("USB设备已断开 else $printerDevice")
                        printerChannel.invokeMethod(
                            "deviceState",
                            Gson().toJson(printerDevice)
                        )
                    }

                }
            }
        }
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The base class handles the shared methods first; only the extra USB scan call is handled
        // here.
        super.onMethodCall(call, result)
        try {
            //获取扫描结果
            if (call.method == "getUsbDevices") {
                getUsbDevices(result)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Answers with null so the Dart call does not stay pending when the scan throws.
            result.success(null)
        }
    }

    /**
     * 初始化打印机连接参数（对接上层）
     * 上层调用，必须第一个调用的方法
     * @param parameter
     */
    override fun initParam(parameter: PrinterParameter) {
        Logger.logD("initParam usb")
        val usbPrinter = UsbPrinter()
        usbPrinter.parameter = parameter
        // Stored under parameter.address, so calling again with the same address replaces the
        // earlier UsbPrinter. connect only finds the printer if the address uses the
        // vendor-plus-product key form.
        printerMap[parameter.address] = usbPrinter
        Logger.logD("printer: $printerMap")
    }

    //usb连接端口
    private fun connectPort(address: String?) {
        // 获取当前地址的usb连接
        val usbPrinter = getPrinter(address)
        // getPrinter throws when the address was never registered by initParam.
        usbPrinter.connect(applicationContext, address, object : PrinterCallBack {

            /**
             * 连接成功之后发出消息
             */
            override fun onSuccess() {

                // The reported state comes from the stored PrinterParameter rather than from the
                // UsbDevice, so name and manufacturer match what initParam received.
                val printerDevice = PrinterDevice(
                    usbPrinter.parameter?.name,
                    usbPrinter.parameter?.address,
                    usbPrinter.parameter?.printerType,
                    usbPrinter.parameter?.manufacturer?.type,
                    DeviceConnectState.Connected.state
                )

                Logger.logD("connect onSuccess")
                // 连接成功
                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                targetResult?.success(true)
                targetResult = null
            }

            /**
             * 连接失败
             */
            override fun onFail(isCallBack: Boolean) {
                val printerDevice = PrinterDevice(
                    usbPrinter.parameter?.name,
                    usbPrinter.parameter?.address,
                    usbPrinter.parameter?.printerType,
                    usbPrinter.parameter?.manufacturer?.type,
                    DeviceConnectState.Disconnected.state
                )
                Logger.logD("connect onFail")
                printerChannel.invokeMethod("deviceState", Gson().toJson(printerDevice))
                // When isCallBack is false, only the Disconnected event is sent and the pending
                // connect result is left unanswered.
                if (isCallBack) {
                    targetResult?.success(false)
                    targetResult = null
                }
            }
        })
    }

    /**
     * 连接当前打印机
     * @param call
     * @param result
     */
    override fun connect(call: MethodCall, result: MethodChannel.Result) {
        // 连接usb
        val manager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        var found = false
        // Every attached device is checked against the requested address, and a match is handled
        // either by asking for permission or by connecting right away.
        for (device in manager.deviceList.values) {
            if (getAddress(call) == device.vendorId.toString() + device.productId) {
                found = true
                // Stored before either path, because both the receiver and connectPort answer
                // through this field.
                targetResult = result
                if (!manager.hasPermission(device)) {
                    // From Android 12 a PendingIntent must state its mutability; a mutable one
                    // lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
                    // broadcast.
                    val permissionFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                    // The permission answer comes back asynchronously to usbReceiver as
                    // ACTION_USB_PERMISSION.
                    manager.requestPermission(
                        device, PendingIntent.getBroadcast(
                            activity, 0,
                            Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName),
                            permissionFlags
                        )
                    )
                } else {
                    connectPort(getAddress(call))
                }
            }
        }
        // No attached device matched the address, so the call is answered with false at once.
        if (!found) {
            result.success(false)
        }
    }

    /**
     * Set in onAttachedToActivity; connect, getUsbDevices and onDetachedFromActivity all need the
     * plugin to be attached first.
     */
    private lateinit var activity: Activity
    private var activityBinding: ActivityPluginBinding? =
        null

    companion object {
        const val ACTION_USB_PERMISSION: String = "com.android.usb_printer.USB_PERMISSION"
        /**
         * Lives in the companion object, so registered printers are shared by all instances and
         * survive activity reattachment; linkedMapOf keeps insertion order.
         */
        private val printerMap = linkedMapOf<String, UsbPrinter>()
    }

    /**
     * 获取通过地址获取printer
     */
    override fun getPrinter(address: String?): IPrinter {
        if (!printerMap.containsKey(address)) throw RuntimeException("请先初始化initParam方法")
        return printerMap[address]!!
    }

    private fun getUsbDevices(result: MethodChannel.Result) {
        // Clearing first makes each scan report only the devices attached right now.
        deviceList.clear()
        val manager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        for (device in manager.deviceList.values) {
            Logger.logD("设备类型:" + device.deviceName + ", " + device.deviceClass)
            val printerDevice = PrinterDevice(
                name = device.productName,
                deviceID = device.vendorId.toString() + device.productId,
                printerType = PrinterConnectType.USB.type,
                state = DeviceConnectState.Disconnected.state
            )
            deviceList.add(printerDevice)
        }
        // Channel calls are posted to the activity's UI thread.
        activity.runOnUiThread {
            printerChannel.invokeMethod("scanResult", Gson().toJson(deviceList))
        }
        // true only means the scan ran; the devices themselves reach Dart through the "scanResult"
        // call.
        result.success(true)
    }

    /**
     * 释放资源
     * @param call
     * @throws PrinterException
     */
    @Throws(PrinterException::class)
    override fun destroy(call: MethodCall, result: MethodChannel.Result) {
        val address = getAddress(call)
        val printer = getPrinter(address)
        // The disconnect callback answers result, and the same result is also passed to
        // printer.destroy.
        printer.disconnect(applicationContext, object : PrinterCallBack {
            override fun onSuccess() {
                result.success(true)
            }

            override fun onFail(isCallBack: Boolean) {
                result.success(false)
            }
        })
        printer.destroy(applicationContext, result)
        // The entry is removed right after both calls, without waiting for the callback. A later
        // getPrinter for this address throws until initParam runs again.
        printerMap.remove(address)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // From Android 13 dynamic receivers must declare whether they are exported; this one is
        // not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * A configuration change is treated as a full detach, so the receiver is unregistered from the
     * old activity.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Re-registers the receiver on the new activity and replaces the stored activity
        // reference.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        // Unregistering here stops the receiver from outliving the activity it was registered on.
        activity.unregisterReceiver(usbReceiver)
        activityBinding = null
    }

}
