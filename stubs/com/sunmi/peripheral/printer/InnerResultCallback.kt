// Stand-in for the built-in printer SDK's InnerResultCallback (device service not served by any registry): call results.
package com.sunmi.peripheral.printer

/** Answer of the printer service to one call. */
abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}
