/*
 * A callback interface with one method, onSuccess, which takes no arguments and returns nothing.
 */
package com.norvelor.printer.flutter_printer.delegate

interface ConnectionCallback {
    fun onSuccess()
}
