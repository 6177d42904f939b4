// Stand-in for the Xprinter SDK's DataForSendToPrinterTSC (outside code not served by any registry): TSPL label commands.
package net.posprinter.utils

/** TSPL command lines, each ended by CR LF and encoded like [StringUtils.strTobytes]. */
object DataForSendToPrinterTSC {
    private fun line(s: String) = StringUtils.strTobytes("$s\r\n")

    private fun mm(v: Double) = if (v % 1.0 == 0.0) "${v.toLong()} mm" else "$v mm"

    fun text(x: Int, y: Int, font: String, rotation: Int, xMul: Int, yMul: Int, content: String) =
        line("TEXT $x,$y,\"$font\",$rotation,$xMul,$yMul,\"$content\"")

    fun initialPrinter() = line("INITIALPRINTER")

    fun reference(x: Int, y: Int) = line("REFERENCE $x,$y")

    fun direction(n: Int) = line("DIRECTION $n")

    fun sizeBymm(width: Double, height: Double) = line("SIZE ${mm(width)},${mm(height)}")

    fun gapBymm(gap: Double, offset: Double) = line("GAP ${mm(gap)},${mm(offset)}")

    fun cls() = line("CLS")

    fun print(copies: Int) = line("PRINT $copies")

    fun home() = line("HOME")
}
