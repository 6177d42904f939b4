// Stand-in for the Xprinter SDK's ProcessData (outside code not served by any registry): supplies the bytes to write.
package net.posprinter.posprinterface

/** Gives the command chunks that [PrinterBinder.writeDataByYouself] writes, in order. */
fun interface ProcessData {
    fun processData(): List<ByteArray>
}
