// Stand-in for the Xprinter SDK's TaskCallback (outside code not served by any registry): the outcome of a port task.
package net.posprinter.posprinterface

/** Told whether a [PrinterBinder] task succeeded. */
interface TaskCallback {
    fun OnSucceed()

    fun OnFailed()
}
