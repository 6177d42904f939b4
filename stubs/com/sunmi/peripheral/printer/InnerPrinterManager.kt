// Stand-in for the built-in printer SDK's InnerPrinterManager (device service not served by any registry): binds the printer service.
package com.sunmi.peripheral.printer

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Binds the device's printer service, which is always present. Like a real bind, the callback
 * hears of it later, posted to the main looper.
 */
class InnerPrinterManager private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private var bound: SunmiPrinterService? = null

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        val service = bound ?: SunmiPrinterService().also { bound = it }
        main.post { callback.onConnected(service) }
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        bound = null
        main.post { callback.onDisconnected() }
    }

    /** True for the service bound now. */
    fun hasPrinter(service: SunmiPrinterService?): Boolean = service != null && service === bound

    companion object {
        private val instance = InnerPrinterManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
