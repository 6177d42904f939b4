// Stand-in for the Xprinter SDK's PrinterConnectionsService (outside code not served by any registry): the bound service holding the printer links.
package net.posprinter.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import net.posprinter.posprinterface.PrinterBinder

/** Hands every client the same [PrinterBinder]. */
class PrinterConnectionsService : Service() {
    private val binder = PrinterBinder()

    override fun onBind(intent: Intent?): IBinder = binder
}
