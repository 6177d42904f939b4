// Stand-in for the external printer SDK's SunmiPrinter (outside code not served by any registry): printer kinds.
package com.sunmi.externalprinterlibrary.api

/** Kind of printer, which decides the link: Bluetooth RFCOMM, TCP, or USB for the NT and cloud printers. */
enum class SunmiPrinter {
    SunmiBlueToothPrinter,
    SunmiNetPrinter,
    SunmiNTPrinter,
    SunmiCloudPrinter
}
