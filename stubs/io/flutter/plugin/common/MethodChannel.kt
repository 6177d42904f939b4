// Stand-in for the Flutter engine's MethodChannel (the engine is a host program). A reply travels as
// the real codec's envelope does: [result] on success, [code, message, details] on error, null when
// not implemented.
package io.flutter.plugin.common

import android.util.Log

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments), callback?.let { result ->
            BinaryMessenger.BinaryReply { reply -> decode(reply, result) }
        })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                try {
                    h.onMethodCall(message as MethodCall, object : Result {
                        override fun success(result: Any?) = reply.reply(listOf(result))
                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            reply.reply(listOf(errorCode, errorMessage, errorDetails))
                        override fun notImplemented() = reply.reply(null)
                    })
                } catch (e: RuntimeException) {
                    // As in the engine, a handler's exception becomes an error reply.
                    Log.e("MethodChannel#$name", "Failed to handle method call", e)
                    reply.reply(listOf("error", e.message, Log.getStackTraceString(e)))
                }
            }
        })
    }

    companion object {
        /** Hands an envelope to [result]: one element is success, three an error, null not implemented. */
        fun decode(reply: Any?, result: Result) {
            val envelope = reply as List<*>?
            when (envelope?.size) {
                null -> result.notImplemented()
                1 -> result.success(envelope[0])
                else -> result.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }
}
