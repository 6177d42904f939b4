/*
 * Tests the inner_printer channel, which drives the device's built-in printer service. The printed
 * helper reads that service's calls from ShadowLog under the tag SunmiPrinterService and clears
 * the log, so each read holds only the lines since the previous one. The @Before hook sets the
 * global setting sunmi_printer to 1 so that a built-in printer is present, and one test sets it to
 * 0 to see connect fail. printer() initialises the fixed address "inner" and connects unless asked
 * not to. The tests cover how print calls become service calls, paper sizes and widths, fallbacks
 * for unknown values, and the null or false answers to misuse.
 */
package com.norvelor.printer.flutter_printer

import android.provider.Settings
import com.norvelor.digiprime_flutter.DartSide
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InnerPrinterTest {
    @Before
    fun builtInPrinter() {
        Settings.Global.putInt(app.contentResolver, "sunmi_printer", 1)
    }

    /**
     * manufacturer is Any? so that a string such as "GP" can test the fallback.
     */
    private fun DartSide.printer(manufacturer: Any? = 0, paper: String? = "printer_58_mm", connect: Boolean = true) =
        Printer(this, "inner_printer", "inner").apply {
            assertEquals(listOf(true), init(manufacturer, paper))
            if (connect) check(true, "connect")
        }

    /** What the printer service printed since the last look. */
    private fun printed() = ShadowLog.getLogsForTag("SunmiPrinterService").map { it.msg }.also { ShadowLog.clear() }

    @Test
    fun connectsAndDisconnects() = DartSide().use { d ->
        val p = d.printer()
        p.check(true, "isConnect")
        p("disconnect")
        p.check(false, "isConnect")
        // reconnect restores the connection that disconnect dropped, without a new initParam.
        p.check(true, "reconnect")
        p.check(true, "isConnect")
        p("destroy")
        p.check(null, "isConnect")
    }

    @Test
    fun paperComesFromTheServiceAndCanBeSet() = DartSide().use { d ->
        val p = d.printer(paper = "printer_80_mm")
        // The service reports 58 mm paper.
        p.check("printer_58_mm", "getPaperSize")
        p.check(384, "getPaperSizeWidth")
        p.check(true, "setPaperSize", "printer_80_mm")
        p.check(557, "getPaperSizeWidth")
        p.check(true, "setPrinterType", 0)
        p.check(0, "getPrinterType")
    }

    @Test
    fun printsAReceipt() = DartSide().use { d ->
        val p = d.printer()
        for ((method, payload) in listOf("reset" to null, "setAlignment" to 1,
            "printText" to mapOf("text" to "Total 9.99", "textStyle" to textStyle(true, true, 24)),
            "printText" to mapOf("text" to "Thanks"),
            "printColumnsStringPos" to mapOf("strings" to listOf("Tea", "2", "3.00"), "aligns" to listOf(0, 1, 2),
                "widths" to listOf(8, 4, 6), "contentWidths" to listOf(8, 4, 6)),
            "printBarCode" to mapOf("data" to "4006381333931",
                "barCodeStyle" to mapOf("width" to 3, "height" to 80, "symbology" to 2, "textPosition" to 1)),
            "printQrcode" to "https://x.y/1", "printImage" to PNG, "printLine" to 3, "cut" to null)
        ) p.check(true, method, payload)
        // With fontSize 24 the service gets font size 48.0, double the request. The unstyled
        // "Thanks" gets different style values and 24.0, and the QR code gets module 4 and level 3
        // that the payload never gave.
        assertEquals(listOf("init", "align 1", "style 1002=1", "style 1006=2", "style 1003=1", "style 1005=2",
            "font size 48.0", "text: Total 9.99", "style 1002=2", "style 1006=2", "style 1003=2", "style 1005=2",
            "font size 24.0", "text: Thanks", "columns: [Tea, 2, 3.00] widths [8, 4, 6] aligns [0, 1, 2]",
            "barcode: 4006381333931 symbology 2 height 80 width 3 text 1", "qr: https://x.y/1 module 4 level 3",
            "image 8x8", "feed 3 lines", "cut"), printed())
    }

    @Test
    fun opensTheDrawerButTakesNoLabelsAndGivesNoAddress() = DartSide().use { d ->
        val p = d.printer()
        p.check(true, "openDrawer")
        assertEquals(listOf("drawer open"), printed())
        // This printer refuses label printing, so sendTsc answers false.
        p.check(false, "sendTsc")
        p.check(null, "getAddress")
    }

    @Test
    fun withoutABuiltInPrinterConnectFails() = DartSide().use { d ->
        Settings.Global.putInt(app.contentResolver, "sunmi_printer", 0)
        val p = d.printer(connect = false)
        p.check(false, "connect")
        p.check(false, "isConnect")
        // The built-in printer is Sunmi's; another make's connect is refused, not left waiting.
        d.printer(manufacturer = 1, connect = false).check(false, "connect")
    }

    @Test
    fun mistakesAnswerNullOrFalse() = DartSide().use { d ->
        val p = d.printer()
        // Never initialised.
        assertEquals(listOf(null), d.call(p.channel, "isConnect", listOf("nowhere", null)))
        // A bare map instead of [address, payload] answers false.
        assertEquals(listOf(false), d.call(p.channel, "printText", mapOf("text" to "x")))
        // initParam without an address answers null.
        assertEquals(listOf(null), d.call(p.channel, "initParam",
            mapOf("paperSize" to "printer_58_mm", "manufacturer" to 0, "printerType" to 1, "name" to "T2")))
        // A handler that throws: no widths.
        p.check(null, "printColumnsStringPos", mapOf("strings" to listOf("a"), "aligns" to listOf(0), "contentWidths" to listOf(4)))
        assertEquals(listOf<String>(), printed())
    }

    @Test
    fun paperAndManufacturerMapWithFallbacks() = DartSide().use { d ->
        val sizes = listOf("printer_58_mm", "printer_80_mm", "printer_80x60_mm", "printer_50x30_mm", "printer_40x30_mm")
        // Each size is replaced by the next in the list, wrapping around, so at i = 4 40x30 mm
        // becomes 58 mm.
        for ((i, size) in sizes.withIndex()) {
            val p = d.printer(paper = size, connect = false)
            p.check(size, "getPaperSize")
            p.check(true, "setPaperSize", sizes[(i + 1) % 5])
            p.check(sizes[(i + 1) % 5], "getPaperSize")
        }
        // Unknown paper is 80 mm, an unknown manufacturer SAN_MI: the only one the built-in printer takes.
        val p = d.printer("GP", "a4", connect = false)
        p.check("printer_80_mm", "getPaperSize")
        p.check(true, "setPaperSize", "printer_40x30_mm")
        // A null size answers true but keeps the previous 40x30 mm.
        p.check(true, "setPaperSize", null)
        p.check("printer_40x30_mm", "getPaperSize")
        p.check(true, "setPaperSize", "a4")
        p.check("printer_80_mm", "getPaperSize")
        // connect succeeds, which shows that "GP" fell back to the make the built-in printer
        // takes.
        p.check(true, "connect")
    }

    @Test
    fun missingArgumentsTakeDefaults() = DartSide().use { d ->
        val p = d.printer()
        for (method in listOf("setAlignment", "printText", "printBarCode", "printLine")) p.check(true, method)
        // No text prints nothing.
        assertEquals(listOf("align 0", "barcode:  symbology 8 height 162 width 2 text 2", "feed 1 lines"), printed())
    }
}
