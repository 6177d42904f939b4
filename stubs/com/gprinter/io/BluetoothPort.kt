// Stand-in for the Gprinter SDK's BluetoothPort (outside code not served by any registry): a Bluetooth link to a printer.
package com.gprinter.io

import android.bluetooth.BluetoothAdapter
import com.gprinter.bean.PrinterDevices
import java.util.UUID

/** An RFCOMM (serial port profile) link to the devices' macAddress. */
class BluetoothPort(devices: PrinterDevices) : PortManager(devices) {
    override fun connect(): Link {
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(devices.macAddress)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        socket.connect()
        return Link({ socket.outputStream.apply { write(it); flush() } }, socket::close)
    }
}
