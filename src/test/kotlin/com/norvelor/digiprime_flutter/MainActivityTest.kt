/*
 * Starts the app's activity and sends one call on each plugin's channel. The checks are on the
 * reply, mostly a non-null envelope, to prove that each plugin registered its handler on the
 * engine.
 */
package com.norvelor.digiprime_flutter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersEveryPluginChannel() = DartSide().use { dart ->
        assertEquals("com.norvelor.digiprime_flutter", dart.activity.packageName)
        // Each channel answers; a channel nobody registered would answer null.
        assertEquals(null, dart.call("sp_device_info", "no_such_method"))
        assertEquals(listOf(true), dart.call("arms_flutter", "start_servers"))
        assertEquals(listOf(false), dart.call("flutter_presentation", "pushRoute", mapOf("route" to "/a")))
        // Text that is not JSON answers an error envelope whose code is mqtt5-2002.
        assertEquals("mqtt5-2002", dart.call("flutter_mqtt5", "init_mqtt", "not json")!![0])
        for (channel in listOf("inner_printer", "usb_printer", "bluetooth_printer")) {
            // Each printer channel answers getAddress with a null result, not with a missing
            // handler.
            assertEquals(listOf(null), dart.call(channel, "getAddress", listOf("x")))
        }
        // The platform-views channel can only create this view type if its factory was registered.
        assertNotEquals(null, dart.call("flutter/platform_views", "create",
            mapOf("id" to 1, "viewType" to "plugins.flutter.io/smart_auth_view_plugin")))
    }
}
