/*
 * Base class that subclasses extend to implement IPrinter. It holds the shared parameter and a
 * device address, which transformationAddress fills from either a USB id or a plain address. Its
 * columnsLine helper builds a padded text row for printers that have no columns command.
 */
package com.norvelor.printer.flutter_printer.delegate

import android.content.Context
import android.hardware.usb.UsbManager
import com.norvelor.printer.flutter_printer.IPrinter
import com.norvelor.printer.flutter_printer.PrinterParameter

abstract class PrinterDelegate : IPrinter {
    override var parameter: PrinterParameter? = null
    private var deviceAddress: String? = null

    fun getDeviceAddress(): String? = deviceAddress
    fun setDeviceAddress(deviceAddress: String?) {
        this.deviceAddress = deviceAddress
    }

    /**
     * One line of columns for printers without a columns command: each text cut to its width in
     * characters and aligned in it (0 left, 1 centre, 2 right), ended by a line feed.
     */
    protected fun columnsLine(texts: List<String>, widths: List<Int>, aligns: List<Int>) =
        texts.indices.joinToString("", postfix = "\n") { i ->
            val text = texts[i].take(widths[i])
            // pad is the free space in the column. For width 6 and text "abc", pad is 3; centre
            // alignment puts 1 space before the text and 2 after, and right alignment puts 3
            // before.
            val pad = widths[i] - text.length
            val left = when (aligns[i]) {
                1 -> pad / 2
                2 -> pad
                else -> 0
            }
            " ".repeat(left) + text + " ".repeat(pad - left)
        }

    fun transformationAddress(
        context: Context,
        address: String?,
        isUsb: Boolean,
    ) {
        if (isUsb) {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val deviceList = usbManager.deviceList
            for (usbDevice in deviceList.values) {
                // The address is matched against the decimal vendorId followed by the productId,
                // so 1155 and 22304 give "115522304". A match stores the device's deviceName, and
                // a later match overrides an earlier one. If nothing matches, the previous address
                // is kept.
                if (address == "${usbDevice.vendorId}${usbDevice.productId}") {
                    setDeviceAddress(usbDevice.deviceName)
                }
            }
        } else {
            // Addresses that are not USB are stored unchanged.
            deviceAddress = address
        }
    }
}
