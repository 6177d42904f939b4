/*
 * Asynchronous result listener; onFail's isCallBack defaults to true when omitted.
 */
package com.norvelor.printer.flutter_printer

interface PrinterCallBack {

    fun onSuccess()

    fun onFail(isCallBack: Boolean = true)
}
