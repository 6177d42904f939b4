// Stand-in for the Gprinter SDK's CallbackListener (outside code not served by any registry): port events.
package com.gprinter.utils

import com.gprinter.bean.PrinterDevices

/** Told what a port does: opening, opened, failed to open, closed (and data read back). */
interface CallbackListener {
    fun onConnecting()

    fun onCheckCommand()

    fun onSuccess(devices: PrinterDevices?)

    fun onReceive(data: ByteArray?)

    fun onFailure()

    fun onDisconnect()
}
