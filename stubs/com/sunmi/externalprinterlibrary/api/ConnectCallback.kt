// Stand-in for the external printer SDK's ConnectCallback (outside code not served by any registry): connection events.
package com.sunmi.externalprinterlibrary.api

/**
 * Told by [SunmiPrinterApi.connectPrinter] how the link to the set printer went, on the thread
 * that called it. [onDisconnect] comes later, from the print call that finds the link lost.
 */
interface ConnectCallback {
    fun onFound()
    fun onUnfound()
    fun onConnect()
    fun onDisconnect()
}
