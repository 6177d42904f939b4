package com.norvelor.digiprime_flutter

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the app's Dart code through an engine's Dart end. Replies come back as the engine's
 * envelopes: [result], [code, message, details], or null (not implemented).
 */
open class DartEnd(val engine: FlutterEngine) {
    private val end = engine.dartExecutor.dartEnd
    private val received = CopyOnWriteArrayList<Pair<String, Any?>>()

    /** Sends a method call and waits for its reply envelope. */
    fun call(channel: String, method: String, args: Any? = null): List<*>? {
        val replies = CopyOnWriteArrayList<Any?>()
        end.send(channel, MethodCall(method, args)) { replies.add(it) }
        await("a reply to $channel#$method") { replies.isNotEmpty() }
        return replies[0] as List<*>?
    }

    /** Sends a method call whose reply nobody waits for. */
    fun post(channel: String, method: String, args: Any? = null) = end.send(channel, MethodCall(method, args))

    /** Records what the platform sends on [channel]; for an event channel it also starts the stream. */
    fun listen(channel: String, eventChannel: Boolean = false) {
        end.setMessageHandler(channel) { message, reply ->
            received.add(channel to message)
            reply.reply(null)
        }
        if (eventChannel) call(channel, "listen")
    }

    /** Method calls the platform sent on [channel]. */
    fun calls(channel: String) = received.filter { it.first == channel }.map { it.second as MethodCall }

    /** Events (success payloads) the platform sent on an event channel. */
    fun events(channel: String) = received.filter { it.first == channel }.map { (it.second as List<*>)[0] }

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}

/** Starts MainActivity and plays Dart on its engine. */
class DartSide private constructor(val controller: ActivityController<MainActivity>) :
    DartEnd(controller.get().flutterEngine!!), AutoCloseable {
    constructor() : this(Robolectric.buildActivity(MainActivity::class.java).setup())

    val activity: MainActivity = controller.get()

    override fun close() {
        controller.pause().stop().destroy()
    }
}
