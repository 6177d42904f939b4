// Stand-in for the Gprinter SDK's ConnMethod (outside code not served by any registry): how a printer is linked.
package com.gprinter.utils

enum class ConnMethod { USB, BLUETOOTH }
