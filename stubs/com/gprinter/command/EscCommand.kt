// Stand-in for the Gprinter SDK's EscCommand (outside code not served by any registry): builds an ESC/POS job.
package com.gprinter.command

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/** Collects ESC/POS commands; [command] is everything added so far. */
class EscCommand {
    enum class ENABLE { OFF, ON }

    enum class WIDTH_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    enum class HEIGHT_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    private val out = ByteArrayOutputStream()

    val command: ByteArray get() = out.toByteArray()

    private fun add(vararg b: Int) = b.forEach(out::write)

    /** ESC G n. */
    fun addTurnDoubleStrikeOnOrOff(enable: ENABLE) = add(0x1B, 0x47, enable.ordinal)

    /** GS ! n: width multiplier - 1 in the high nibble, height in the low one. */
    fun addSetCharcterSize(width: WIDTH_ZOOM, height: HEIGHT_ZOOM) = add(0x1D, 0x21, width.ordinal shl 4 or height.ordinal)

    /** ESC $ nL nH: print position in dots from the line start. */
    fun addSetAbsolutePrintPosition(n: Short) = add(0x1B, 0x24, n.toInt() and 0xFF, n.toInt() shr 8 and 0xFF)

    /** The text in GB18030. */
    fun addText(text: String) = out.write(text.toByteArray(Charset.forName("GB18030")))

    fun addUserCommand(data: ByteArray) = out.write(data)

    /** ESC d n: prints and feeds n lines. */
    fun addPrintAndFeedLines(n: Byte) = add(0x1B, 0x64, n.toInt() and 0xFF)

    /** ESC @. */
    fun addInitializePrinter() = add(0x1B, 0x40)

    /** GS V 66 0: feeds to the cutter and cuts partially. */
    fun addCutPaper() = add(0x1D, 0x56, 66, 0)

    /** ESC p m t1 t2: cash drawer pulse on [foot], t1 on and t2 off in 2 ms steps. */
    fun addGeneratePlus(foot: LabelCommand.FOOT, t1: Byte, t2: Byte) =
        add(0x1B, 0x70, foot.ordinal, t1.toInt() and 0xFF, t2.toInt() and 0xFF)
}
