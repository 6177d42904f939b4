// Stand-in for the external printer SDK's PrinterException (outside code not served by any registry): a failed printer call.
package com.sunmi.externalprinterlibrary.api

class PrinterException(message: String, cause: Throwable? = null) : Exception(message, cause)
