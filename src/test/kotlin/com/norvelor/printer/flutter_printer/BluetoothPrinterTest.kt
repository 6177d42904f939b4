/*
 * Exercises the bluetooth_printer channel under Robolectric, where the shadow Bluetooth socket
 * collects the bytes each printer receives. job takes one printer through initParam, connect, a
 * short receipt, an optional label and then disconnect and destroy. It checks every call's reply
 * and the deviceState events, and matches the drained socket bytes against each manufacturer's
 * expected command string. Because drain empties the stream, each sent call sees only what was
 * written since the previous one. The scan test feeds ACTION_FOUND broadcasts for named devices
 * and checks which names each manufacturer keeps.
 */
package com.norvelor.printer.flutter_printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.norvelor.digiprime_flutter.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val ch = "bluetooth_printer"

    /** The socket the shadow hands out for [mac], as printers get it. */
    private fun socket(mac: String) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /** What reached the printer at [mac] since the last read. */
    private fun sent(mac: String) = shadowOf(socket(mac)).outputStreamSink.drain()

    /** Connects to [mac] as [manufacturer], prints a receipt (58 mm) and a label when [label], and disconnects. */
    private fun job(manufacturer: Int, mac: String, receipt: String, label: String? = null) = DartSide().use { d ->
        d.listen(ch)
        // The address is fixed here, so every call below sends the list [mac, payload].
        val p = Printer(d, ch, mac)
        assertEquals(listOf(true), p.init(manufacturer, "printer_58_mm"))
        p.check(true, "connect")
        // state reads the last deviceState event and also asserts that the event belongs to this
        // mac.
        assertEquals(DeviceConnectState.Connected.state, p.state())
        p.check(true, "isConnect")
        for ((method, payload) in listOf("reset" to null,
            "printText" to mapOf("text" to "Total 9.99", "textStyle" to textStyle(true, false, 12)), "printLine" to 1, "cut" to null)
        ) p.check(true, method, payload)
        // Draining here empties the receipt bytes, so the label check below sees only the label.
        val bytes = sent(mac)
        assertTrue(bytes, receipt in bytes)
        if (label != null) {
            // Printer type 0 switches to the label commands that sendTsc flushes.
            p.check(true, "setPrinterType", 0)
            p.check(true, "reset")
            p.check(true, "printTextTsc", mapOf("x" to 8.0, "y" to 8.0, "xMultiplication" to 1, "yMultiplication" to 1, "content" to "Tea"))
            p.check(true, "sendTsc")
            val tsc = sent(mac)
            assertTrue(tsc, label in tsc)
        }
        p.check(true, "disconnect")
        assertEquals(DeviceConnectState.Disconnected.state, p.state())
        p.check(false, "isConnect")
        // After destroy the printer is no longer known, so isConnect answers null instead of
        // false.
        p("destroy")
        p.check(null, "isConnect")
    }

    @Test
    fun xPrinterPrints() {
        // Only manufacturer 2 goes through the bound service; the tests for manufacturers 1 and 0
        // skip this step.
        bindXPrinterService()
        job(2, "00:11:22:33:44:A1", esc(0x1B, 0x40, 0x1B, 0x45, 1, 0x1D, 0x21, 0x00, 0x1B, 0x24, 0, 0) +
            "Total 9.99" + esc(0x0A, 0x1D, 0x56, 66, 1), "TEXT 8,8,\"TSS24.BF2\",0,1,1,\"Tea\"\r\nPRINT 1\r\n")
    }

    @Test
    fun gPrinterPrints() = job(1, "00:11:22:33:44:A2", esc(0x1B, 0x40, 0x1B, 0x47, 1, 0x1D, 0x21, 0x00, 0x1B, 0x24, 0, 0) +
        "Total 9.99" + esc(0x1B, 0x64, 1, 0x1D, 0x56, 66, 0), "TEXT 8,8,\"TSS24.BF2\",0,1,1,\"Tea\"\r\nPRINT 1,1\r\n")

    @Test
    fun sunmiPrinterPrints() = job(0, "00:11:22:33:44:A3", esc(0x1B, 0x40, 0x1B, 0x45, 1, 0x1B, 0x2D, 0, 0x1D, 0x21, 0x00, 0x1C, 0x26) +
        "Total 9.99" + esc(0x1B, 0x64, 1, 0x1D, 0x56, 65, 2))

    @Test
    fun aPrinterOutOfReachFailsToConnect() = DartSide().use { d ->
        bindXPrinterService()
        d.listen(ch)
        // A closed socket fails to connect.
        socket("00:11:22:33:44:B0").close()
        // Addresses B0, B1 and B2 pair with manufacturers 0, 1 and 2, and each connect must answer
        // false and report Disconnected.
        for (manufacturer in 0..2) {
            val p = Printer(d, ch, "00:11:22:33:44:B$manufacturer")
            p.init(manufacturer)
            p.check(false, "connect")
            assertEquals(DeviceConnectState.Disconnected.state, p.state())
            p.check(false, "isConnect")
        }
    }

    @Test
    fun connectNeedsInitParam() = DartSide().use { d ->
        assertEquals(listOf(null), d.call(ch, "connect", listOf("00:11:22:33:44:A4", null)))
    }

    @Test
    fun scanReportsThePrintersOfTheManufacturer() = DartSide().use { d ->
        d.listen(ch)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The empty address is used only to read this channel's scanResult events.
        val scans = Printer(d, ch, "")
        fun scan(manufacturer: Int?): List<*> {
            // The count taken before the scan lets the next steps read only the result this scan
            // produced.
            val before = scans.events("scanResult").size
            assertEquals(listOf(true), d.call(ch, "getBluetoothDevices", listOf(null, manufacturer)))
            // Seven devices, at addresses 00:11:22:33:44:00 to 06, are found on every scan; each
            // manufacturer keeps only some of them.
            for ((i, name) in listOf("XP-58", "Printer-80", "GP-2120", "MPT-II", "qr-386", "CloudPrint-1", "Headset").withIndex()) {
                val device = adapter.getRemoteDevice("00:11:22:33:44:0$i")
                shadowOf(device).setName(name)
                app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            }
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            d.await("the scan") { true }
            // A scan that emits no scanResult counts as finding nothing.
            val found = scans.events("scanResult").drop(before).lastOrNull() as List<*>? ?: return listOf<Any>()
            return found.map { (it as Map<*, *>)["name"] }
        }
        assertEquals(listOf("XP-58", "Printer-80"), scan(2))
        // Gson parses JSON numbers as doubles, so printerType 1, manufacturerId 2 and state 0
        // compare as 1.0, 2.0 and 0.0.
        assertEquals(mapOf("name" to "Printer-80", "deviceID" to "00:11:22:33:44:01", "printerType" to 1.0, "manufacturerId" to 2.0,
            "state" to 0.0), (scans.events("scanResult").last() as List<*>)[1])
        assertEquals(listOf("GP-2120", "MPT-II", "qr-386"), scan(1))
        assertEquals(listOf("CloudPrint-1"), scan(0))
        // No manufacturer: SAN_MI.
        assertEquals(listOf("CloudPrint-1"), scan(null))
        // Manufacturer 3 keeps none of the seven names.
        assertEquals(listOf<Any>(), scan(3))
    }
}
