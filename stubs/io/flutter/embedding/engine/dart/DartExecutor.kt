// Stand-in for the Flutter engine's DartExecutor (the engine is a host program). It joins the engine's
// two ends: the platform end (this messenger, what plugins get) and the Dart end ([dartEnd], added
// here: through it an example, a test or a run sends messages as the app's Dart code would and
// receives what the platform sends). A message is handed over on the sender's thread. As in the
// engine, one sent to a platform channel nobody handles is answered with null, while one sent to a
// Dart channel nobody listens on yet waits until a handler is set.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, BinaryMessageHandler>()
    private val dartHandlers = ConcurrentHashMap<String, BinaryMessageHandler>()
    private val pendingForDart = mutableMapOf<String, MutableList<Pair<Any?, BinaryReply?>>>()

    val binaryMessenger: BinaryMessenger get() = this

    var isExecutingDart = false
        private set

    /** The Dart end: sends to the platform's handlers and takes what the platform sends. */
    val dartEnd: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, message: Any?, callback: BinaryReply?) =
            deliver(platformHandlers, channel, message, callback)

        override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
            register(dartHandlers, channel, handler)
            if (handler == null) return
            val pending = synchronized(pendingForDart) { pendingForDart.remove(channel) } ?: return
            pending.forEach { (message, callback) -> deliver(dartHandlers, channel, message, callback) }
        }
    }

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint) {
        isExecutingDart = true
    }

    override fun send(channel: String, message: Any?, callback: BinaryReply?) {
        synchronized(pendingForDart) {
            if (!dartHandlers.containsKey(channel)) {
                pendingForDart.getOrPut(channel) { mutableListOf() }.add(message to callback)
                return
            }
        }
        deliver(dartHandlers, channel, message, callback)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) =
        register(platformHandlers, channel, handler)

    private fun deliver(
        handlers: Map<String, BinaryMessageHandler>,
        channel: String,
        message: Any?,
        callback: BinaryReply?
    ) {
        val handler = handlers[channel] ?: return callback?.reply(null) ?: Unit
        handler.onMessage(message) { reply -> callback?.reply(reply) }
    }

    private fun register(
        handlers: MutableMap<String, BinaryMessageHandler>,
        channel: String,
        handler: BinaryMessageHandler?
    ) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String) {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint("flutter_assets", "main")
        }
    }
}
