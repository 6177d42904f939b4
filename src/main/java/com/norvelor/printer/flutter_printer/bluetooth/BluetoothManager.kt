/*
 * Runs classic Bluetooth discovery and reports only devices whose names match the chosen
 * manufacturer. startScan stores the callback and manufacturer, registers one broadcast receiver
 * for device-found and discovery-finished events, and starts discovery. The receiver then calls
 * scanResult for each matching device and scanFinish when discovery ends. Because the instance is
 * a process-wide singleton, a later startScan replaces the earlier callback and filter. The
 * receiver stays registered until unregisterReceiver is called with the same activity that
 * registered it, which also drops the callback.
 */
package com.norvelor.printer.flutter_printer.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.norvelor.printer.flutter_printer.Logger
import com.norvelor.printer.flutter_printer.PrinterManufacturer

class BluetoothManager {
    /**
     * True while mFindBlueToothReceiver is registered; it stops a repeated startScan from
     * registering the receiver twice.
     */
    private var mReceiverTag = false
    private var scanCallback: ScanResultCallBack? = null
    /**
     * Chooses which name prefixes the receiver accepts; it stays X_PRINTER until startScan sets
     * it.
     */
    private var mManufacturer = PrinterManufacturer.X_PRINTER

    companion object {
        /**
         * Shared default adapter, fetched once when the companion is initialized and used only to
         * start discovery.
         */
        private var mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        private var instance: BluetoothManager? = null

        /**
         * Synchronized so concurrent first calls create a single instance; the instance's own
         * fields are not guarded.
         */
        @Synchronized
        fun get(): BluetoothManager {
            if (instance == null) {
                instance = BluetoothManager()
            }
            return instance!!
        }
    }

    /**
     * Receives matches one device at a time during a scan, then one scanFinish when the adapter
     * reports discovery is over.
     */
    interface ScanResultCallBack {
        fun scanResult(name: String, address: String)
        fun scanFinish()
    }

    private val mFindBlueToothReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) { // Find the device
                // The prefix checks compare the lowercased name, so a device named "XP-58" becomes
                // "xp-58" and matches the xp prefix; a null device or null name fails every check
                // and reaches the final log line.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // Under GP_PRINTER three prefixes are tried in turn, gp, then mpt, then qr, and
                // the first match reports the device and returns.
                if (mManufacturer == PrinterManufacturer.GP_PRINTER) {
                    if (device != null && device.name?.lowercase()?.startsWith("gp") == true) {
                        Logger.logD("GP_PRINTER name: " + device.name)
                        scanCallback?.scanResult(device.name, device.address)
                        return
                    }
                }
                if (mManufacturer == PrinterManufacturer.GP_PRINTER) {
                    if (device != null && device.name?.lowercase()?.startsWith("mpt") == true) {
                        Logger.logD("MPT_PRINTER name: " + device.name)
                        scanCallback?.scanResult(device.name, device.address)
                        return
                    }
                }
                if (mManufacturer == PrinterManufacturer.GP_PRINTER) {
                    if (device != null && device.name?.lowercase()?.startsWith("qr") == true) {
                        Logger.logD("QR_PRINTER name: " + device.name)
                        scanCallback?.scanResult(device.name, device.address)
                        return
                    }
                }
                // SAN_MI accepts only names starting with cloudprint.
                if (mManufacturer == PrinterManufacturer.SAN_MI) {
                    if (device != null && device.name?.lowercase()?.startsWith("cloudprint") == true) {
                        Logger.logD("cloudprint name: " + device.name)
                        scanCallback?.scanResult(device.name, device.address)
                        return
                    }
                }
                // X_PRINTER accepts names starting with printer or xp, so "Printer001" matches
                // after lowercasing.
                if (mManufacturer == PrinterManufacturer.X_PRINTER) {
                    if ((device != null && device.name?.lowercase()
                            ?.startsWith("printer") == true) || (device != null && device.name?.lowercase()
                            ?.startsWith("xp") == true)
                    ) {
                        Logger.logD("xp name: " + device.name)
                        scanCallback?.scanResult(device.name, device.address)
                        return
                    }
                }

                // A device that matches no prefix for the current manufacturer is only logged,
                // never reported.
                Logger.logD("else name: ${device?.name}")
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // Delivered once per discovery run, whether or not any device matched.
                scanCallback?.scanFinish()
            }
        }
    }

    fun startScan(activity: Activity, manufacturer: PrinterManufacturer, scanCallback: ScanResultCallBack) {
        // The callback and manufacturer are set before registering, so the first broadcast already
        // uses the new filter.
        this.scanCallback = scanCallback
        mManufacturer = manufacturer
        Logger.logD("startScan :$manufacturer")
        registerBluetooth(activity)
        mBluetoothAdapter.startDiscovery()
    }

    private fun registerBluetooth(activity: Activity) {
        //Register for broadcasts when a device is discovered
        if (!mReceiverTag) {
            mReceiverTag = true
            // The same receiver is registered twice, once per action; a single later
            // unregisterReceiver call removes both registrations.
            val discoveryFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            activity.registerReceiver(mFindBlueToothReceiver, discoveryFilter)
            //Register for broadcasts when discovery has finished
            val discoveryFilter2 = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            activity.registerReceiver(mFindBlueToothReceiver, discoveryFilter2)
        }
    }

    fun unregisterReceiver(activity: Activity) {
        // The flag guard makes a call without a prior scan do nothing, instead of letting the
        // platform throw for an unregistered receiver.
        if (mReceiverTag) {
            mReceiverTag = false
            activity.unregisterReceiver(mFindBlueToothReceiver)
            // Releases the listener so this long-lived singleton no longer holds a reference to
            // it.
            scanCallback = null
        }
    }
}
