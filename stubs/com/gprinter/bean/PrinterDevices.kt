// Stand-in for the Gprinter SDK's PrinterDevices (outside code not served by any registry): what a port links to.
package com.gprinter.bean

import android.content.Context
import android.hardware.usb.UsbDevice
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

/** The printer a port opens: its USB device or Bluetooth MAC address, and who hears of it. */
class PrinterDevices(
    val context: Context?,
    val connMethod: ConnMethod?,
    val usbDevice: UsbDevice?,
    val macAddress: String?,
    val command: Command?,
    val callbackListener: CallbackListener?
) {
    class Build {
        private var context: Context? = null
        private var connMethod: ConnMethod? = null
        private var usbDevice: UsbDevice? = null
        private var macAddress: String? = null
        private var command: Command? = null
        private var callbackListener: CallbackListener? = null

        fun setContext(context: Context) = apply { this.context = context }

        fun setConnMethod(connMethod: ConnMethod) = apply { this.connMethod = connMethod }

        fun setUsbDevice(usbDevice: UsbDevice?) = apply { this.usbDevice = usbDevice }

        fun setMacAddress(macAddress: String?) = apply { this.macAddress = macAddress }

        fun setCommand(command: Command) = apply { this.command = command }

        fun setCallbackListener(listener: CallbackListener) = apply { callbackListener = listener }

        fun build() = PrinterDevices(context, connMethod, usbDevice, macAddress, command, callbackListener)
    }
}
