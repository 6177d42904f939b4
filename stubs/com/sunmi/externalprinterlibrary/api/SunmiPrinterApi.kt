// Stand-in for the external printer SDK's SunmiPrinterApi (outside code not served by any registry): ESC/POS over USB, Bluetooth or TCP.
package com.sunmi.externalprinterlibrary.api

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.UUID

/**
 * Drives one printer at a time: [setPrinter] names it, [connectPrinter] opens the link, and each
 * print call writes its ESC/POS bytes to the link at once. Text is encoded in GB18030. A print
 * call without a link, or whose write fails, throws [PrinterException].
 */
class SunmiPrinterApi private constructor() {
    private var type: SunmiPrinter? = null
    private var address: String? = null
    private var link: Closeable? = null
    @Volatile
    private var write: ((ByteArray) -> Unit)? = null
    private var callback: ConnectCallback? = null

    /** True while a link to the set printer is open. */
    val isConnected: Boolean
        get() = write != null

    /**
     * Names the printer: a USB device name from UsbManager.deviceList (NT and cloud printers), a
     * Bluetooth MAC, or "ip" / "ip:port" (port 9100 by default). Another printer closes the link.
     */
    @Synchronized
    fun setPrinter(type: SunmiPrinter, address: String?) {
        if (type != this.type || address != this.address) close()
        this.type = type
        this.address = address
    }

    /**
     * Opens the link to the set printer, blocking, then calls onFound and onConnect, or onUnfound
     * when there is no such device or it cannot be opened. Callbacks run on the calling thread.
     */
    @Synchronized
    fun connectPrinter(context: Context, callback: ConnectCallback) {
        close()
        try {
            open(context)
        } catch (e: Exception) {
            close()
            callback.onUnfound()
            return
        }
        this.callback = callback
        callback.onFound()
        callback.onConnect()
    }

    @Synchronized
    fun disconnectPrinter(context: Context) = close()

    fun enableBold(enable: Boolean) = cmd(0x1B, 0x45, if (enable) 1 else 0)

    fun enableUnderline(enable: Boolean) = cmd(0x1B, 0x2D, if (enable) 1 else 0)

    /** GS ! n: width and height factors, each 1 to 8. */
    fun setFontZoom(width: Int, height: Int) =
        cmd(0x1D, 0x21, (width.coerceIn(1, 8) - 1) shl 4 or (height.coerceIn(1, 8) - 1))

    /** FS & / FS .: two-byte (GB18030) character mode on or off. */
    fun setGb18030CharSet(enable: Boolean) = cmd(0x1C, if (enable) 0x26 else 0x2E)

    /** ESC $: moves the print position to [pos] dots from the line start. */
    fun moveAbsolutePos(pos: Int) = cmd(0x1B, 0x24, pos and 0xFF, pos shr 8 and 0xFF)

    fun printText(text: String) = send(text.toByteArray(GB18030))

    /**
     * Prints one line of columns, [widths] in characters; each text is cut to its width and
     * aligned in it by [aligns] (0 left, 1 centre, 2 right).
     */
    fun printColumnsText(texts: Array<String>, widths: IntArray, aligns: IntArray) {
        val line = texts.indices.joinToString("") { i ->
            val text = texts[i].take(widths[i])
            val pad = widths[i] - text.length
            val left = when (aligns[i]) {
                1 -> pad / 2
                2 -> pad
                else -> 0
            }
            " ".repeat(left) + text + " ".repeat(pad - left)
        }
        printText(line + "\n")
    }

    /**
     * GS h, GS w, GS H, then GS k: [symbology] 0 UPC-A to 8 CODE128, [textPosition] 0 none,
     * 1 above, 2 below, 3 both.
     */
    fun printBarCode(data: String, symbology: Int, height: Int, width: Int, textPosition: Int) {
        val d = data.toByteArray()
        cmd(0x1D, 0x68, height, 0x1D, 0x77, width, 0x1D, 0x48, textPosition, 0x1D, 0x6B, 65 + symbology, d.size)
        send(d)
    }

    /** GS ( k: module size, error level (0 L to 3 H), the data stored, then printed. */
    fun printQrCode(data: String, moduleSize: Int, errorLevel: Int) {
        val d = data.toByteArray()
        cmd(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, moduleSize, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 48 + errorLevel,
            0x1D, 0x28, 0x6B, (d.size + 3) and 0xFF, (d.size + 3) shr 8, 0x31, 0x50, 0x30)
        send(d)
        cmd(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
    }

    /** GS v 0: the bitmap as a raster, a dot printed where a pixel is opaque and dark. */
    fun printBitmap(bitmap: Bitmap, mode: Int) {
        val w = bitmap.width
        val h = bitmap.height
        val row = (w + 7) / 8
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val data = ByteArray(8 + row * h)
        intArrayOf(0x1D, 0x76, 0x30, mode, row and 0xFF, row shr 8, h and 0xFF, h shr 8)
            .forEachIndexed { i, b -> data[i] = b.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixels[y * w + x]
            if (Color.alpha(c) >= 128 &&
                Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128_000
            ) {
                val i = 8 + y * row + x / 8
                data[i] = (data[i].toInt() or (0x80 shr x % 8)).toByte()
            }
        }
        send(data)
    }

    /** ESC d n: prints and feeds [lines] lines. */
    fun lineWrap(lines: Int) = cmd(0x1B, 0x64, lines)

    /** ESC a n: 0 left, 1 centre, 2 right. */
    fun setAlignMode(align: Int) = cmd(0x1B, 0x61, align)

    /** ESC @: resets the printer's settings. */
    fun printerInit() = cmd(0x1B, 0x40)

    /** GS V 65+m n: feeds [n] dots past the cutter, then a full (m = 0) or partial (m = 1) cut. */
    fun cutPaper(m: Int, n: Int) = cmd(0x1D, 0x56, 65 + m, n)

    private fun cmd(vararg bytes: Int) = send(ByteArray(bytes.size) { bytes[it].toByte() })

    /** Writes to the link; a failed write closes it and tells the connect callback onDisconnect. */
    @Synchronized
    private fun send(bytes: ByteArray) {
        val w = write ?: throw PrinterException("printer not connected")
        try {
            w(bytes)
        } catch (e: IOException) {
            val lost = callback
            close()
            lost?.onDisconnect()
            throw PrinterException("printer link lost", e)
        }
    }

    private fun open(context: Context) {
        val address = address ?: throw IOException("no printer address")
        when (type) {
            SunmiPrinter.SunmiBlueToothPrinter -> {
                val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth")
                val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP)
                link = socket
                socket.connect()
                write = socket.outputStream::write
            }
            SunmiPrinter.SunmiNetPrinter -> {
                val socket = Socket()
                link = socket
                val port = address.substringAfter(':', "9100").toInt()
                socket.connect(InetSocketAddress(address.substringBefore(':'), port), 5000)
                write = socket.getOutputStream()::write
            }
            else -> {
                val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
                val device = usb.deviceList[address] ?: throw IOException("no USB device $address")
                val (intf, out) = (0 until device.interfaceCount).map(device::getInterface)
                    .firstNotNullOfOrNull { intf ->
                        (0 until intf.endpointCount).map(intf::getEndpoint).firstOrNull {
                            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                                it.direction == UsbConstants.USB_DIR_OUT
                        }?.let { intf to it }
                    } ?: throw IOException("no bulk OUT endpoint")
                // A device refuses openDevice without the user's permission.
                if (!usb.hasPermission(device)) throw IOException("no permission for $address")
                val conn = usb.openDevice(device) ?: throw IOException("cannot open $address")
                link = Closeable {
                    conn.releaseInterface(intf)
                    conn.close()
                }
                if (!conn.claimInterface(intf, true)) throw IOException("interface busy")
                write = {
                    if (conn.bulkTransfer(out, it, it.size, 5000) != it.size) {
                        throw IOException("USB transfer failed")
                    }
                }
            }
        }
    }

    private fun close() {
        try {
            link?.close()
        } catch (e: IOException) {
        }
        link = null
        write = null
        callback = null
    }

    companion object {
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val GB18030 = Charset.forName("GB18030")
        private val instance = SunmiPrinterApi()

        @JvmStatic
        fun getInstance() = instance
    }
}
