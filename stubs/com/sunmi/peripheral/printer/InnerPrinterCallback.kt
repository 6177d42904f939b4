// Stand-in for the built-in printer SDK's InnerPrinterCallback (device service not served by any registry): bind events.
package com.sunmi.peripheral.printer

/** Told on the main thread when the device's printer service is bound or gone. */
abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
