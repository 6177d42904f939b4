// Stand-in for the Gprinter SDK's Command (outside code not served by any registry): the printer's command language.
package com.gprinter.utils

/** ESC/POS receipt printer or TSPL label printer. */
enum class Command { ESC, TSC }
