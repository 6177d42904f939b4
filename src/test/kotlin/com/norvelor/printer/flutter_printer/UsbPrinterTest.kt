/*
 * Tests the usb_printer channel against Robolectric's USB shadows. attachUsbPrinter registers a
 * printer with permission already granted, and RecordingShadowUsbManager keeps every connection
 * opened, so usbOut drains what was last written to a device. connected scans, checks the single
 * scanResult, then initialises and connects. receipt and label print a fixed job and return the
 * bytes that arrived, and end disconnects and destroys. Expected bytes are compared for each
 * manufacturer and share columnsBarcodeQr. Further tests cover the permission broadcast, a connect
 * with no device, a disconnect while the service binds, and detach broadcasts.
 */
package com.norvelor.printer.flutter_printer

import android.content.Intent
import android.hardware.usb.UsbManager
import com.norvelor.digiprime_flutter.DartSide
import com.norvelor.printer.flutter_printer.usb.UsbPrinterPlugin
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowUsbManager::class])
class UsbPrinterTest {
    private val ch = "usb_printer"

    /** Attaches a printer, finds it, and connects to it as [manufacturer]. */
    private fun DartSide.connected(manufacturer: Int, vendor: Int): Printer {
        // The product is always 22304, so each test picks its own vendor to get its own address;
        // vendor 1155 gives "115522304".
        attachUsbPrinter(vendor, 22304)
        listen(ch)
        val p = Printer(this, ch, "${vendor}22304")
        assertEquals(listOf(true), call(ch, "getUsbDevices", listOf(null, null)))
        await("scanResult") { p.events("scanResult").isNotEmpty() }
        // Before initParam the scanResult reports manufacturerId 0.0. Numbers come back as doubles
        // from Gson.
        assertEquals(listOf(mapOf("name" to "printer", "deviceID" to p.address, "printerType" to 3.0, "manufacturerId" to 0.0,
            "state" to 0.0)), p.events("scanResult").last())
        assertEquals(listOf(true), p.init(manufacturer))
        p.check(true, "connect")
        assertEquals(DeviceConnectState.Connected.state, p.state())
        // After connecting, deviceState carries the manufacturer that init passed.
        assertEquals(manufacturer.toDouble(), (p.events("deviceState").last() as Map<*, *>)["manufacturerId"])
        p.check(true, "isConnect")
        return p
    }

    /** Prints a receipt; answers what reached the printer. */
    private fun Printer.receipt(): String {
        // Nothing is drained between these calls, so usbOut below returns the whole job in order.
        for ((method, payload) in listOf("reset" to null, "setAlignment" to 1,
            "printText" to mapOf("text" to "Total 9.99", "textStyle" to textStyle(true, true, 24)),
            "printLine" to 2, "printImage" to PNG, "printColumnsStringPos" to mapOf("strings" to listOf("Bagel", "2", "7.00"),
                "widths" to listOf(16, 6, 10), "aligns" to listOf(0, 1, 2), "contentWidths" to listOf(16, 6, 10)),
            "printBarCode" to mapOf("data" to "4006381333931",
                "barCodeStyle" to mapOf("symbology" to 8, "height" to 80, "width" to 2, "textPosition" to 2)),
            "printQrcode" to "https://example.org/r/88", "cut" to null)
        ) check(true, method, payload)
        return usbOut()
    }

    /** The columns, CODE128 barcode and QR code of [receipt], as every make sends them. */
    private val columnsBarcodeQr = "Bagel             2         7.00\n" +
        esc(0x1D, 0x68, 80, 0x1D, 0x77, 2, 0x1D, 0x48, 2, 0x1D, 0x6B, 73, 13) + "4006381333931" +
        esc(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 51, 0x1D, 0x28, 0x6B, 27, 0, 0x31, 0x50, 0x30) +
        "https://example.org/r/88" + esc(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)

    /** Prints a label on 50x30 mm paper; answers what reached the printer. */
    private fun Printer.label(): String {
        check(true, "setPrinterType", 0)
        check(true, "setPaperSize", "printer_50x30_mm")
        // The width reported for 50x30 mm paper once setPaperSize has applied.
        check(370, "getPaperSizeWidth")
        check(true, "reset")
        check(true, "tscAddHome")
        check(true, "printTextTsc", mapOf("x" to 10.0, "y" to 20.0, "xMultiplication" to 2, "yMultiplication" to 2, "content" to "Tea"))
        check(true, "sendTsc")
        return usbOut()
    }

    /** Disconnects and destroys the printer. */
    private fun Printer.end() {
        check(true, "disconnect")
        assertEquals(DeviceConnectState.Disconnected.state, state())
        // The name in deviceState is the "P1" that init sends.
        assertEquals("P1", (events("deviceState").last() as Map<*, *>)["name"])
        check(false, "isConnect")
        this("destroy")
        check(null, "isConnect")
    }

    /**
     * The failure message includes the whole byte string, so a failure shows what actually
     * arrived.
     */
    private fun assertHas(bytes: String, vararg parts: String) = parts.forEach { assertTrue("$it in $bytes", it in bytes) }

    @Test
    fun xPrinterPrintsReceiptsAndLabels() = DartSide().use { d ->
        bindXPrinterService()
        val p = d.connected(2, 1155)
        val receipt = p.receipt()
        // Only the listed pieces have to appear, each checked on its own, so other bytes may lie
        // between them.
        assertHas(receipt, esc(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1B, 0x2D, 1, 0x1D, 0x21, 0x11, 0x1B, 0x24, 0, 0) +
            "Total 9.99" + esc(0x0A, 0x0A, 0x1D, 0x76, 0x30, 0, 72, 0, 8, 0), columnsBarcodeQr + esc(0x1D, 0x56, 66, 1))
        p.check(true, "openDrawer")
        // The receipt was already drained, so this is the drawer command alone.
        assertEquals(esc(0x1B, 0x70, 0, 255, 255), usbOut())
        assertHas(p.label(), "SIZE 50 mm,30 mm\r\n", "CLS\r\nHOME\r\n", "TEXT 10,20,\"TSS24.BF2\",0,2,2,\"Tea\"\r\nPRINT 1\r\n")
        p.check(true, "disconnect")
        // reconnect after disconnect restores the connection before end tears it down.
        p.check(true, "reconnect")
        p.check(true, "isConnect")
        p.end()
    }

    @Test
    fun gPrinterPrintsReceiptsAndLabels() = DartSide().use { d ->
        val p = d.connected(1, 1156)
        assertHas(p.receipt(), esc(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x47, 1, 0x1D, 0x21, 0x11, 0x1B, 0x24, 0, 0) +
            "Total 9.99" + esc(0x1B, 0x64, 2, 0x1D, 0x76, 0x30, 0, 72, 0, 8, 0), columnsBarcodeQr + esc(0x1D, 0x56, 66, 0))
        // Only the pulse: the receipt is not printed again.
        p.check(true, "openDrawer")
        assertEquals(esc(0x1B, 0x70, 1, 255, 255, 0x1B, 0x40), usbOut())
        assertHas(p.label(), "SIZE 50 mm,30 mm\r\nHOME\r\n", "TEXT 10,20,\"TSS24.BF2\",0,2,2,\"Tea\"\r\nPRINT 1,1\r\n")
        p.end()
    }

    @Test
    fun sunmiPrinterPrintsReceiptsButNoLabels() = DartSide().use { d ->
        val p = d.connected(0, 1157)
        // For manufacturer 0 the whole output is compared with assertEquals, so no extra bytes are
        // allowed.
        assertEquals(esc(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1B, 0x2D, 1, 0x1D, 0x21, 0x11, 0x1C, 0x26) +
            "Total 9.99" + esc(0x1B, 0x64, 2, 0x1D, 0x76, 0x30, 0, 1, 0, 8, 0) + esc(0xFF).repeat(8) +
            columnsBarcodeQr + esc(0x1D, 0x56, 65, 2), p.receipt())
        // This make refuses both the drawer and labels, answering false.
        p.check(false, "openDrawer")
        p.check(false, "sendTsc")
        // The width is the 80 mm one, because init's default paper is printer_80_mm.
        p.check(557, "getPaperSizeWidth")
        p.end()
    }

    @Test
    fun sprtPrinterTakesTheXPrinterPath() = DartSide().use { d ->
        bindXPrinterService()
        // Manufacturer 3 sends the same drawer bytes as manufacturer 2.
        d.connected(3, 1159).check(true, "openDrawer")
        assertEquals(esc(0x1B, 0x70, 0, 255, 255), usbOut())
    }

    @Test
    fun xPrinterAnswersADisconnectWhileItsServiceBinds() = DartSide().use { d ->
        bindXPrinterService()
        attachUsbPrinter(1161, 22304)
        val p = Printer(d, ch, "116122304")
        p.init(2)
        // post does not wait, so the disconnect below arrives while the service is still binding.
        d.post(ch, "connect", listOf(p.address, null))
        p.check(false, "disconnect")
        // The pending connect still completes once the service is bound.
        d.await("the port") { p.invoke("isConnect") == listOf(true) }
    }

    @Test
    fun connectWaitsForTheUsersPermission() = DartSide().use { d ->
        val device = attachUsbPrinter(1160, 22304)
        // With the permission revoked, connect must wait for the permission broadcast.
        shadowOf(usb).revokePermission(device, app.packageName)
        d.listen(ch)
        val p = Printer(d, ch, "116022304")
        p.init(1)
        for (granted in listOf(false, true)) {
            val replies = CopyOnWriteArrayList<Any?>()
            // A reply callback is used because connect answers only after the broadcast below.
            d.engine.dartExecutor.dartEnd.send(ch, MethodCall("connect", listOf(p.address, null))) { replies += it }
            // setPackage keeps the broadcast inside this app.
            app.sendBroadcast(Intent(UsbPrinterPlugin.ACTION_USB_PERMISSION).setPackage(app.packageName)
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            d.await("connect") { replies.isNotEmpty() }
            // A denied permission answers false; the second round, granted, answers true and
            // connects.
            assertEquals(listOf(granted), replies[0])
        }
        assertEquals(DeviceConnectState.Connected.state, p.state())
    }

    @Test
    fun connectNeedsTheDeviceAttached() = DartSide().use { d ->
        val p = Printer(d, ch, "99991")
        assertEquals(listOf(true), p.init(1))
        p.check(false, "connect")
    }

    @Test
    fun detachingAPrinterReportsItDisconnected() = DartSide().use { d ->
        val p = d.connected(1, 1158)
        val device = usb.deviceList.values.single()
        // The device is removed before the broadcast, as on a real unplug.
        shadowOf(usb).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        d.await("Disconnected") { p.state() == DeviceConnectState.Disconnected.state }
        p.check(false, "isConnect")
        // A registered printer that was never connected has nothing to disconnect, and is reported all the same.
        val idle = Printer(d, ch, "116322304")
        val other = attachUsbPrinter(1163, 22304)
        idle.init(1)
        shadowOf(usb).removeUsbDevice(other)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other))
        // Waits only for some deviceState event for the idle address.
        d.await("the idle printer Disconnected") { idle.events("deviceState").any { (it as Map<*, *>)["deviceID"] == idle.address } }
    }
}
