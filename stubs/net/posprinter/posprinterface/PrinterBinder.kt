// Stand-in for the Xprinter SDK's PrinterBinder (outside code not served by any registry): opens network, Bluetooth and USB links per address and writes to them.
package net.posprinter.posprinterface

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Binder
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

/**
 * The binder of PrinterConnectionsService. It keeps one open link per address and reports every
 * task to its [TaskCallback] on the calling thread.
 */
class PrinterBinder : Binder() {
    private class Link(val write: (ByteArray) -> Unit, val close: () -> Unit)

    private val links = HashMap<String?, Link>()

    /** Opens a TCP link to "ip" or "ip:port" (port 9100 by default). */
    fun connectNetPort(address: String?, callback: TaskCallback) = open(address, callback) {
        val host = address!!.substringBefore(':')
        val socket = Socket()
        socket.connect(InetSocketAddress(host, address.substringAfter(':', "9100").toInt()), 5000)
        Link({ socket.getOutputStream().write(it) }, socket::close)
    }

    /** Opens an RFCOMM (serial port profile) link to the Bluetooth device with this MAC address. */
    fun connectBtPort(address: String?, callback: TaskCallback) = open(address, callback) {
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        socket.connect()
        Link({ socket.outputStream.apply { write(it); flush() } }, socket::close)
    }

    /** Opens the USB device with this device name on its first bulk OUT endpoint. */
    fun connectUsbPort(context: Context, usbDeviceName: String?, callback: TaskCallback) = open(usbDeviceName, callback) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList[usbDeviceName]!!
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
        Link({ data ->
            var sent = 0
            while (sent < data.size) {
                val n = connection.bulkTransfer(endpoint, data, sent, minOf(16384, data.size - sent), 5000)
                check(n > 0) { "USB write failed" }
                sent += n
            }
        }, { connection.releaseInterface(intf); connection.close() })
    }

    /** Closes the link to this address; fails when none is open. */
    fun disconnectCurrentPort(address: String?, callback: TaskCallback) {
        val link = links.remove(address)
        report(callback, link != null && runCatching { link.close() }.isSuccess)
    }

    /** Writes the chunks [data] gives to the open link of this address. */
    fun writeDataByYouself(address: String?, callback: TaskCallback, data: ProcessData) {
        val link = links[address]
        report(callback, link != null && runCatching { data.processData().forEach(link.write) }.isSuccess)
    }

    private fun open(address: String?, callback: TaskCallback, connect: () -> Link) {
        links.remove(address)?.let { runCatching(it.close) }
        val link = runCatching(connect).getOrNull()
        if (link != null) links[address] = link
        report(callback, link != null)
    }

    private fun report(callback: TaskCallback, ok: Boolean) = if (ok) callback.OnSucceed() else callback.OnFailed()
}
