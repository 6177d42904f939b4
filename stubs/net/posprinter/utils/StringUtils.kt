// Stand-in for the Xprinter SDK's StringUtils (outside code not served by any registry): text to printer bytes.
package net.posprinter.utils

import java.nio.charset.Charset

object StringUtils {
    /** Encodes [text] in GB18030, the printers' Chinese code page (ASCII stays as it is). */
    fun strTobytes(text: String): ByteArray = text.toByteArray(Charset.forName("GB18030"))
}
