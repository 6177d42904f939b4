// Stand-in for the Gprinter SDK's PortManager (outside code not served by any registry): an open link to a printer.
package com.gprinter.io

import com.gprinter.bean.PrinterDevices
import java.io.IOException

/** Opens the link to [devices], writes to it and closes it, telling the devices' listener. */
abstract class PortManager(protected val devices: PrinterDevices) {
    /** An open link: how to write to it and how to close it. */
    protected class Link(val write: (ByteArray) -> Unit, val close: () -> Unit)

    private var link: Link? = null

    /** Opens the link, throwing when it cannot. */
    protected abstract fun connect(): Link

    /** Opens the link (closing an open one first); true when it is open. */
    fun openPort(): Boolean {
        closePort()
        val listener = devices.callbackListener
        listener?.onConnecting()
        link = runCatching { connect() }.getOrNull()
        if (link != null) listener?.onSuccess(devices) else listener?.onFailure()
        return link != null
    }

    /** Closes the link; false when none was open. */
    fun closePort(): Boolean {
        val open = link ?: return false
        link = null
        runCatching(open.close)
        devices.callbackListener?.onDisconnect()
        return true
    }

    /** Writes [data] to the link at once. */
    @Throws(IOException::class)
    fun writeDataImmediately(data: ByteArray) {
        val open = link ?: throw IOException("Port not open")
        try {
            open.write(data)
        } catch (e: Exception) {
            throw e as? IOException ?: IOException(e)
        }
    }
}
