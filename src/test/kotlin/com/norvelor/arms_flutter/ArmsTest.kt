/*
 * Tests the arms_flutter channel end to end. config_arms_data, setup_servers and start_servers
 * must come in that order before log and report calls reach the SDK, whose calls are read back
 * from log messages under the AliHa tag. Calls made too early still answer true but do nothing,
 * and a new config drops the servers set up before it. The manager test checks that each operation
 * fails with ServerNotFound until a monitor with the matching tag is configured; unknown server
 * names are ignored.
 */
package com.norvelor.arms_flutter

import android.app.Application
import com.norvelor.digiprime_flutter.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ArmsTest {
    private val channel = "arms_flutter"
    /**
     * Valid config JSON whose keys are ArmsConfigModel's field names.
     */
    private val config = """{"appKey":"key-1","appVersion":"1.0","appSecret":"s","channel":"ch","aliasName":"u","rasPublicKey":"pk"}"""

    /**
     * The SDK calls made during a test are read from log messages under the AliHa tag.
     */
    private fun sdkLog() = ShadowLog.getLogsForTag("AliHa").map { it.msg }

    private fun DartSide.ok(method: String, args: String? = null) = assertEquals(listOf(true), call(channel, method, args))

    /**
     * Brings a fresh session to the started state and then clears the log, so assertions see only
     * the calls that follow.
     */
    private fun DartSide.started(servers: String) {
        ok("config_arms_data", config)
        ok("setup_servers", """{"servers":$servers}""")
        ok("start_servers")
        ShadowLog.reset()
    }

    @Before
    fun noManagerYet() {
        // The bridge keeps its manager for the whole process; each test starts before config.
        ArmsBridgeManager::class.java.getDeclaredField("armsMonitorManager").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun callsBeforeConfigDoNothingButAnswerTrue() = DartSide().use { dart ->
        dart.ok("arms_log", """{"model":"m","tag":"t","level":"error","message":"early"}""")
        dart.ok("report_error", """{"context":{"key":"page","value":"home"},"error":{"message":"boom"}}""")
        dart.ok("setup_servers", """{"servers":["log"]}""")
        dart.ok("start_servers")
        // Nothing reached the SDK: with no config there is no manager, yet every call still
        // answered true.
        assertEquals(emptyList<String>(), sdkLog())
    }

    @Test
    fun configAnswersTrueAndRejectsTextThatIsNotJson() = DartSide().use { dart ->
        dart.ok("config_arms_data", config)
        // Text that is not JSON answers an error envelope with code "error", a message and null
        // details.
        assertEquals(listOf("error", "参数无效", null), dart.call(channel, "config_arms_data", "{appKey"))
    }

    @Test
    fun setupAddsEachMonitorsPluginAndStartsWithTheConfig() = DartSide().use { dart ->
        dart.ok("config_arms_data", config)
        dart.ok("setup_servers", """{"servers":["apm","log","crash"]}""")
        dart.ok("start_servers")
        // Plugins are added in the order the servers are listed. Then debug mode is turned on, and
        // start runs with appKey, appVersion and channel from the config.
        assertEquals(listOf("addPlugin(apm)", "addPlugin(tlog)", "addPlugin(crashreporter)", "openDebug(true)",
            "start appKey=key-1 appVersion=1.0 channel=ch"), sdkLog())
    }

    @Test
    fun logGoesThroughTheLogMonitorAtItsLevel() = DartSide().use { dart ->
        dart.started("""["log"]""")
        for (level in listOf("warn", "loud", "debug")) {
            dart.ok("arms_log", """{"model":"home","tag":"net","level":"$level","message":"at $level"}""")
        }
        // With manual set to true, the message is logged and then the model-tag pair is uploaded,
        // e.g. "upload home-net".
        dart.ok("arms_log", """{"model":"home","tag":"net","level":"error","message":"sent","manual":true}""")
        // Unknown levels log as info; debug is below the INFO level set at start.
        assertEquals(listOf("WARN [home/net] at warn", "INFO [home/net] at loud", "ERROR [home/net] sent", "upload home-net"), sdkLog())
    }

    @Test
    fun exceptionsAndErrorsReachTheCrashMonitor() = DartSide().use { dart ->
        dart.started("""["crash"]""")
        dart.ok("report_exception", """{"context":{"key":"page","value":"cart"},
            "exceptions":[{"key":"FormatException","value":"bad"},{"key":"StateError","value":"gone"}]}""")
        dart.ok("report_error", """{"context":{"key":"page","value":"pay"},"error":{"message":"boom","stackTrace":"#0 main"}}""")
        // Each report first adds its context as custom info, then makes one report per exception.
        // An error's text is its message, a newline and its stack trace.
        assertEquals(listOf("customInfo page=cart", "report FormatException: bad", "report StateError: gone",
            "customInfo page=pay", "report boom\n#0 main"), sdkLog())
    }

    /**
     * test_exception answers with the error code "error" instead of a result.
     */
    @Test
    fun testExceptionReachesDartAsAnError() = DartSide().use { dart ->
        assertEquals("error", dart.call(channel, "test_exception")!![0])
    }

    @Test
    fun managerFailsWithServerNotFoundWithoutTheMonitor() {
        // Built directly, without the channel, so the Result values can be checked.
        val manager = ArmsMonitorManager(RuntimeEnvironment.getApplication() as Application,
            ArmsConfigModel("k", "1", "s", "c", "a", "p"))
        val context = ArmsCustomInfoModel("page", "home")
        // Before configServers there is no monitor, and the failure's message is ServerNotFound's
        // text.
        assertEquals(ArmsError.ServerNotFound.value, manager.log("m", "t", false, "info", "x").exceptionOrNull()?.message)
        // Unknown names are ignored, and apm alone is neither a log nor a crash monitor, so all
        // three calls still fail.
        manager.configServers(listOf("apm", "none", "other"))
        assertTrue(manager.log("m", "t", false, "info", "x").isFailure)
        assertTrue(manager.reportException(context, null).isFailure)
        assertTrue(manager.reportError(context, null).isFailure)
        manager.configServers(listOf("crash", "log"))
        assertTrue(manager.reportException(context, null).isSuccess)
        // Once a log monitor exists, a null manual flag and a null level still succeed.
        assertTrue(manager.log("m", "t", null, null, "x").isSuccess)
    }

    @Test
    fun aNewConfigDropsTheServersSetUpBefore() = DartSide().use { dart ->
        dart.started("""["log"]""")
        // Sending the config again replaces the manager, so the log server set up before is gone
        // until setup and start run again.
        dart.ok("config_arms_data", config)
        dart.ok("arms_log", """{"model":"m","tag":"t","level":"error","message":"lost"}""")
        assertEquals(emptyList<String>(), sdkLog())
    }
}
