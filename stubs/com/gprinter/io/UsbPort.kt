// Stand-in for the Gprinter SDK's UsbPort (outside code not served by any registry): a USB link to a printer.
package com.gprinter.io

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import com.gprinter.bean.PrinterDevices

/** Writes to the first bulk OUT endpoint of the devices' usbDevice. */
class UsbPort(devices: PrinterDevices) : PortManager(devices) {
    override fun connect(): Link {
        val manager = devices.context!!.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = devices.usbDevice!!
        val (intf, endpoint) = (0 until device.interfaceCount).map(device::getInterface).firstNotNullOf { intf ->
            (0 until intf.endpointCount).map(intf::getEndpoint).firstOrNull {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
            }?.let { intf to it }
        }
        val connection = manager.openDevice(device)!!
        if (!connection.claimInterface(intf, true)) {
            connection.close()
            error("USB interface busy")
        }
        return Link({ data ->
            var sent = 0
            while (sent < data.size) {
                val n = connection.bulkTransfer(endpoint, data, sent, minOf(16384, data.size - sent), 5000)
                if (n <= 0) throw java.io.IOException("USB write failed")
                sent += n
            }
        }, { connection.releaseInterface(intf); connection.close() })
    }
}
