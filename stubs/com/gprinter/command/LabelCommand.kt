// Stand-in for the Gprinter SDK's LabelCommand (outside code not served by any registry): builds a TSPL label job.
package com.gprinter.command

import java.nio.charset.Charset

/** Collects TSPL command lines; [command] is everything added so far, in GB18030. */
class LabelCommand {
    /** Cash drawer pin 2 or 5. */
    enum class FOOT { F2, F5 }

    enum class DIRECTION { FORWARD, BACKWARD }

    enum class MIRROR { NORMAL, MIRROR }

    enum class DENSITY(val value: Int) { DNESITY4(4) }

    enum class FONTTYPE(val font: String) { SIMPLIFIED_24_CHINESE("TSS24.BF2") }

    enum class ROTATION(val degrees: Int) { ROTATION_0(0) }

    enum class FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    private val text = StringBuilder()

    val command: ByteArray get() = text.toString().toByteArray(Charset.forName("GB18030"))

    private fun line(s: String) {
        text.append(s).append("\r\n")
    }

    fun addUserCommand(command: String) {
        text.append(command)
    }

    fun addSize(width: Int, height: Int) = line("SIZE $width mm,$height mm")

    fun addHome() = line("HOME")

    fun addGap(gap: Int) = line("GAP $gap mm,0 mm")

    fun addDirection(direction: DIRECTION, mirror: MIRROR) = line("DIRECTION ${direction.ordinal},${mirror.ordinal}")

    fun addReference(x: Int, y: Int) = line("REFERENCE $x,$y")

    fun addDensity(density: DENSITY) = line("DENSITY ${density.value}")

    fun addCls() = line("CLS")

    fun addText(x: Int, y: Int, font: FONTTYPE, rotation: ROTATION, xMul: FONTMUL, yMul: FONTMUL, text: String) =
        line("TEXT $x,$y,\"${font.font}\",${rotation.degrees},${xMul.ordinal + 1},${yMul.ordinal + 1},\"$text\"")

    /** PRINT m,n: m labels, each n times. */
    fun addPrint(m: Int, n: Int) = line("PRINT $m,$n")
}
