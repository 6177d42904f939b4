package com.norvelor.printer.flutter_printer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.google.gson.Gson
import com.norvelor.digiprime_flutter.DartEnd
import net.posprinter.service.PrinterConnectionsService
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the connections it opens, so a test can read what reached a device. */
@Implements(UsbManager::class)
class RecordingShadowUsbManager : ShadowUsbManager() {
    companion object { val opened = CopyOnWriteArrayList<UsbDeviceConnection>() }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened += it }
}

/** An 8x8 black PNG, Base64. */
const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAAAAADhZOFXAAAADElEQVR42mNgoA4AAABIAAEQRe/SAAAAAElFTkSuQmCC"

val app: Context get() = RuntimeEnvironment.getApplication()
val usb: UsbManager get() = app.getSystemService(UsbManager::class.java)!!

/** Attaches a USB printer, permission granted; its address is "$vendor$product". */
fun attachUsbPrinter(vendor: Int, product: Int): UsbDevice {
    val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    intf.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
    val cfg = UsbConfiguration(1, "cfg", 0, 50).apply { setInterfaces(arrayOf(intf)) }
    val device = UsbDevice.Builder("/dev/bus/usb/$vendor/$product", vendor, product, 0, 0, 0, "maker", "printer",
        "1.0", arrayOf(cfg), null, false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
    shadowOf(usb).addOrUpdateUsbDevice(device, true)
    return device
}

/** Lets the X printer service bind, as the device's SDK would. */
fun bindXPrinterService() = shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
    ComponentName(app, PrinterConnectionsService::class.java),
    Robolectric.setupService(PrinterConnectionsService::class.java).onBind(Intent()))

/** What reached the device since the last read, a char a byte. */
fun InputStream.drain() = String(readNBytes(available()), Charsets.ISO_8859_1)

fun usbOut() = shadowOf(RecordingShadowUsbManager.opened.last()).outgoingDataStream.drain()

/** Bytes as a string, to find commands in what a device got. */
fun esc(vararg b: Int) = String(ByteArray(b.size) { b[it].toByte() }, Charsets.ISO_8859_1)

/** A printer channel as the app's Dart code uses it. */
class Printer(val dart: DartEnd, val channel: String, val address: String) {
    operator fun invoke(method: String, payload: Any? = null) = dart.call(channel, method, listOf(address, payload))

    fun init(manufacturer: Any?, paper: String? = "printer_80_mm") = dart.call(channel, "initParam",
        mapOf("paperSize" to paper, "manufacturer" to manufacturer, "printerType" to 1, "address" to address, "name" to "P1"))

    /** Asserts [method] answers [expected]. */
    fun check(expected: Any?, method: String, payload: Any? = null) = assertEquals(method, listOf(expected), this(method, payload))

    /** The deviceState and scanResult events so far, each a parsed JSON. */
    fun events(method: String) = dart.calls(channel).filter { it.method == method }.map { Gson().fromJson(it.arguments as String, Any::class.java) }

    /** The last deviceState event's state for this address. */
    fun state() = (events("deviceState").last() as Map<*, *>).let { assertEquals(address, it["deviceID"]); (it["state"] as Double).toInt() }
}

fun textStyle(bold: Boolean, underline: Boolean, size: Int) =
    mapOf("fontBold" to bold, "fontUnderLine" to underline, "fontSize" to size)
