// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program): messages carry
// objects as they are, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: Any?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: Any?, reply: BinaryReply)
    }

    fun send(channel: String, message: Any?, callback: BinaryReply? = null)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
