/*
 * Drives the MQTT plugin's method channel the way Dart does, against a real mosquitto process that
 * each test starts on a free loopback port. Broker writes a config file, and an optional password
 * file, into a temp dir, starts the broker and polls the port until it accepts. Tests then read
 * the broker's packet log to confirm subscriptions, unsubscribes and disconnects. Every broker a
 * test creates is added to brokers, so the @After hook closes it even when an assertion fails.
 * Events are parsed into MqttReceiveModel; the tests treat type 2 with errorCode -1 as a status,
 * type 1 as a message and type 0 as an error.
 */
package com.norvelor.mqtt5_native

import android.os.Looper
import com.google.gson.Gson
import com.norvelor.digiprime_flutter.DartSide
import io.flutter.plugin.common.MethodCall
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.eclipse.paho.mqttv5.common.packet.UserProperty
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** A mosquitto on a loopback port that logs every packet to [log]; with [password] only user "u" gets in. */
private class Broker(password: String? = null, val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    // Holds the config, the password file, the log and the broker's output; close deletes all of
    // it.
    private val dir = Files.createTempDirectory("mqtt").toFile()
    val log = File(dir, "log")
    private val process: Process

    init {
        val auth = if (password == null) "allow_anonymous true" else {
            val file = File(dir, "pw")
            // With -c the password file is created holding the single user u. The wait is capped
            // at 10 seconds.
            ProcessBuilder("mosquitto_passwd", "-b", "-c", "$file", "u", password).start().waitFor(10, TimeUnit.SECONDS)
            "allow_anonymous false\npassword_file $file"
        }
        val conf = File(dir, "conf")
        // "user root" keeps a broker started as root from switching to a user that cannot read dir.
        conf.writeText("user root\nlistener $port 127.0.0.1\n$auth\nlog_dest file $log\nlog_type all\n")
        // Prefers the absolute path and otherwise lets PATH lookup find the binary.
        val bin = "/usr/sbin/mosquitto".takeIf { File(it).exists() } ?: "mosquitto"
        // Standard output and error are merged into the file "out" in dir.
        process = ProcessBuilder(bin, "-c", "$conf").redirectErrorStream(true).redirectOutput(File(dir, "out")).start()
        val end = System.currentTimeMillis() + 10_000
        // Retries a TCP connect every 20 ms. The check fails the test at once if the process has
        // exited or 10 seconds have passed.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "mosquitto did not start" }
            Thread.sleep(20)
        }
    }

    // Rereads the whole log on each call, and is false until the broker has created the file.
    fun logged(text: String) = log.exists() && log.readText().contains(text)

    override fun close() {
        process.destroy()
        // A broker still running 5 seconds after destroy is killed, so its port is free for the
        // next test.
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
        dir.deleteRecursively()
    }
}

@RunWith(RobolectricTestRunner::class)
class MqttTest {
    private val event = "flutter_mqtt5_event"
    private val brokers = mutableListOf<Broker>()

    @After
    fun stop() = brokers.forEach { it.close() }

    /**
     * The default port comes from binding port 0 and releasing it. Passing a port lets a new
     * broker take over a closed broker's address.
     */
    private fun broker(password: String? = null, port: Int = ServerSocket(0).use { it.localPort }) =
        Broker(password, port).also { brokers += it }

    /** Calls as Dart does; the engine takes a reply only on the main thread. */
    private fun DartSide.mqtt(method: String, json: String): List<*>? {
        // Each reply is stored with the thread that delivered it, so the next steps can check
        // where it arrived.
        val replies = CopyOnWriteArrayList<Pair<Thread, Any?>>()
        engine.dartExecutor.dartEnd.send("flutter_mqtt5", MethodCall(method, json)) { replies += Thread.currentThread() to it }
        await("a reply to $method") { replies.isNotEmpty() }
        assertSame(Looper.getMainLooper().thread, replies[0].first)
        // Only the first reply is returned, and a reply that is not a list fails the cast.
        return replies[0].second as List<*>?
    }

    /**
     * Every init connects as client c1 with the two topics that the tests later look for in the
     * log.
     */
    private fun DartSide.init(port: Int, password: String = "p") = mqtt("init_mqtt", Gson().toJson(mapOf(
        "host" to "127.0.0.1", "port" to port, "client_Id" to "c1", "user_name" to "u", "password" to password,
        "topics" to listOf("t/a", "t/b"), "need_status" to true, "use_ssl" to false)))

    private fun DartSide.disconnect() = mqtt("disconnect", """{"is_login": false}""")

    private fun DartSide.models() = events(event).map { Gson().fromJson(it as String, MqttReceiveModel::class.java) }

    private fun DartSide.statuses() = models().filter { it.type == 2 && it.errorCode == -1 }.map { it.message }

    /** Listens, connects as c1 and waits until the broker has granted the subscriptions. */
    private fun DartSide.connect(broker: Broker) {
        listen(event, eventChannel = true)
        assertEquals(listOf(true), init(broker.port))
        // The SUBACK line marks the end of subscribing. Without this wait, a publish or a
        // disconnect could race the subscription.
        await("the subscriptions") { broker.logged("Sending SUBACK to c1") }
    }

    @Test
    fun initMqttConnectsAndSubscribesBothTopicsAtQos2(): Unit = DartSide().use { dart ->
        val broker = broker()
        dart.connect(broker)
        dart.await("connected") { dart.statuses() == listOf("connecting", "connected") }
        // The test reads each of these lines as client, QoS 2 and topic.
        assertTrue(broker.logged("c1 2 t/a") && broker.logged("c1 2 t/b"))
        dart.disconnect()
    }

    @Test
    fun publishedMessagesReachTheStreamWithTheirUserProperties(): Unit = DartSide().use { dart ->
        val broker = broker()
        dart.connect(broker)
        val topics = listOf("t/a", "t/b")
        // A second Paho client, "pub", with no persistence, publishes at QoS 1 with one user
        // property per topic.
        MqttClient("tcp://127.0.0.1:${broker.port}", "pub", null).run {
            connect()
            for (t in topics) publish(t, MqttMessage("""{"id":"$t"}""".toByteArray(), 1, false,
                MqttProperties().apply { userProperties = listOf(UserProperty("shop", t)) }))
            disconnect()
            close()
        }
        dart.await("both messages") { dart.models().count { it.type == 1 } == 2 }
        // Sets are compared so that arrival order does not matter. Each message must carry shop
        // from its user property and orderJson holding the payload.
        assertEquals(topics.map { mapOf("shop" to it, "orderJson" to """{"id":"$it"}""") }.toSet(),
            dart.models().filter { it.type == 1 }.map { Gson().fromJson(it.message, Map::class.java) }.toSet())
        dart.disconnect()
    }

    @Test
    fun disconnectUnsubscribesAndLeavesTheBroker(): Unit = DartSide().use { dart ->
        val broker = broker()
        dart.connect(broker)
        assertEquals(listOf(true), dart.disconnect())
        dart.await("c1 to leave") { broker.logged("Client c1 disconnected.") }
        // The topic lines without a QoS are taken as the unsubscribes.
        assertTrue(broker.logged("c1 t/a") && broker.logged("c1 t/b") && broker.logged("Received DISCONNECT from c1"))
    }

    @Test
    fun aDroppedConnectionIsReportedAndRestored(): Unit = DartSide().use { dart ->
        val first = broker()
        dart.connect(first)
        // Closing the broker drops c1's connection from the broker's side.
        first.close()
        dart.await("the disconnected status") { "disconnected" in dart.statuses() }
        // The same port lets the plugin reconnect to the address it already has.
        val second = broker(port = first.port)
        // Two "connected" statuses, one initial and one after the reconnect, plus a new SUBACK,
        // show that the subscriptions were restored.
        dart.await("the reconnect") { dart.statuses().count { it == "connected" } == 2 && second.logged("Sending SUBACK to c1") }
        dart.disconnect()
    }

    @Test
    fun wrongPasswordIsNotAuthorizedAndBadJsonIsRejected(): Unit = DartSide().use { dart ->
        val broker = broker(password = "right")
        dart.listen(event, eventChannel = true)
        // A rejected login makes init answer false.
        assertEquals(listOf(false), dart.init(broker.port, password = "wrong"))
        dart.await("the error event") { dart.models().any { it.type == 0 && it.errorCode == -2001 } }
        // Arguments that are not JSON answer a list whose first element is "mqtt5-2002".
        assertEquals("mqtt5-2002", dart.call("flutter_mqtt5", "init_mqtt", "not json")!![0])
    }
}
