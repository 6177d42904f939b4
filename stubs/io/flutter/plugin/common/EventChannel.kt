// Stand-in for the Flutter engine's EventChannel (the engine is a host program). Dart starts and
// stops the stream with the method calls "listen" and "cancel"; each event goes to Dart as a success
// envelope [event], an error as [code, message, details], the end of the stream as null.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        MethodChannel(messenger, name).setMethodCallHandler(handler?.let { h ->
            object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    when (call.method) {
                        "listen" -> h.onListen(call.arguments, object : EventSink {
                            override fun success(event: Any?) = messenger.send(name, listOf(event))
                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                                messenger.send(name, listOf(errorCode, errorMessage, errorDetails))
                            override fun endOfStream() = messenger.send(name, null)
                        })
                        "cancel" -> h.onCancel(call.arguments)
                        else -> return result.notImplemented()
                    }
                    result.success(null)
                }
            }
        })
    }
}
