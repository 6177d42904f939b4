/*
 * Tests the flutter_presentation channel, which shows a second Flutter engine on an external
 * display and drives its routes. The main activity's DartSide sends the commands. presented() adds
 * a narrow external display, calls initRoute and attaches a DartEnd to the cached presentation
 * engine, listening on its navigation and plugin channels to record what the plugin sends there.
 * Route state lives in the plugin's companion, so each test first clears routeStack, argumentMap
 * and isInit by reflection and resets the main display to 1920 dp wide.
 */
package com.norvelor.flutter_presentation

import android.view.Display
import android.view.View
import android.view.ViewGroup
import com.norvelor.digiprime_flutter.DartEnd
import com.norvelor.digiprime_flutter.DartSide
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    private val channel = "flutter_presentation"

    @Before
    fun freshState() {
        // The plugin shares its route state through its companion for the whole process.
        fun field(name: String) = FlutterPresentationPlugin::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("routeStack").get(null) as MutableList<*>).clear()
        (field("argumentMap").get(null) as MutableMap<*, *>).clear()
        field("isInit").set(null, false)
        // Every test compares displays against a 1920 dp main screen.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp")
    }

    /** Adds a second screen, starts the presentation at /menu and plays Dart on its engine. */
    private fun DartSide.presented(): DartEnd {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)
        assertEquals(listOf(true), call(channel, "initRoute", "/menu"))
        // The plugin caches the presentation engine under engineName; the lookup fails if
        // initRoute did not create it.
        return DartEnd(FlutterEngineCache.getInstance().get(FlutterPresentationPlugin.engineName)!!).apply {
            listen("flutter/navigation")
            listen(channel)
        }
    }

    private fun route(route: String?, data: String? = null) = mapOf("route" to route, "data" to data)

    /**
     * With only the main display there is no presentation. A 1024 dp second display counts; a 1900
     * dp one, close to the 1920 dp main screen, does not.
     */
    @Test
    fun isPresentationWhenTheSecondDisplayIsMuchNarrower() = DartSide().use { dart ->
        assertEquals(listOf(false), dart.call(channel, "isPresentation"))
        val narrow = ShadowDisplayManager.addDisplay("w1024dp-h600dp")
        assertEquals(listOf(true), dart.call(channel, "isPresentation"))
        ShadowDisplayManager.removeDisplay(narrow)
        ShadowDisplayManager.addDisplay("w1900dp-h1080dp")
        assertEquals(listOf(false), dart.call(channel, "isPresentation"))
    }

    @Test
    fun routeCallsBeforeInitRouteAnswerFalseOrNull() = DartSide().use { dart ->
        assertEquals(listOf(false), dart.call(channel, "replaceRoute", route("/a")))
        assertEquals(listOf(false), dart.call(channel, "popRoute"))
        // Before initRoute there is no current route and no stored data.
        assertEquals(listOf(null), dart.call(channel, "getCurrentRoute"))
        assertEquals(listOf(null), dart.call(channel, "get", "/a"))
    }

    @Test
    fun initRouteShowsTheRouteOnThePresentationDisplay() = DartSide().use { dart ->
        assertEquals("-1", dart.call(channel, "initRoute")!![0])
        // With no external display added yet, initRoute answers false.
        assertEquals(listOf(false), dart.call(channel, "initRoute", "/menu"))
        val presentation = dart.presented()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is PresentationDisplay && dialog.isShowing)
        // The dialog's FlutterView must show the cached presentation engine, not the main one.
        assertSame(presentation.engine, findFlutterView(dialog.window!!.decorView)!!.attachedFlutterEngine)
        assertEquals("setInitialRoute", presentation.calls("flutter/navigation").single().method)
        assertEquals("/menu", presentation.calls("flutter/navigation").single().arguments)
    }

    @Test
    fun pushRoutePushesOnceThenSendsTheNewData() = DartSide().use { dart ->
        val presentation = dart.presented()
        assertEquals(listOf(true), dart.call(channel, "pushRoute", route("/order", "{\"id\":1}")))
        // A second push to the route already shown does not navigate again. It sends only the new
        // data on the plugin channel, with the route as the method name.
        assertEquals(listOf(true), dart.call(channel, "pushRoute", route("/order", "{\"id\":2}")))
        // A null route answers the result "-1".
        assertEquals("-1", dart.call(channel, "pushRoute", route(null))!![0])
        assertEquals(listOf("setInitialRoute" to "/menu", "pushRoute" to "/order"),
            presentation.calls("flutter/navigation").map { it.method to it.arguments })
        assertEquals(listOf("/order" to "{\"id\":2}"), presentation.calls(channel).map { it.method to it.arguments })
        assertEquals(listOf("/order"), dart.call(channel, "getCurrentRoute"))
        // get returns the latest data stored for the route.
        assertEquals(listOf("{\"id\":2}"), dart.call(channel, "get", "/order"))
    }

    @Test
    fun replaceAndPopFollowTheStack() = DartSide().use { dart ->
        val presentation = dart.presented()
        // Replacing on an empty stack only adds the route; popping past the first route still answers true.
        assertEquals(listOf(true), dart.call(channel, "replaceRoute", route("/cart", "c")))
        assertEquals(listOf(true), dart.call(channel, "pushRoute", route("/order")))
        assertEquals(listOf(true), dart.call(channel, "replaceRoute", route("/pay", "p")))
        assertEquals(listOf("/pay"), dart.call(channel, "getCurrentRoute"))
        assertEquals(listOf(true), dart.call(channel, "popRoute"))
        assertEquals(listOf("/cart"), dart.call(channel, "getCurrentRoute"))
        assertEquals(listOf(true), dart.call(channel, "popRoute"))
        assertEquals(listOf(true), dart.call(channel, "popRoute"))
        assertEquals(listOf(null), dart.call(channel, "getCurrentRoute"))
        // Each replace sends popRoute and then pushRoute, even on the empty stack, while the third
        // pop, on an empty stack, sends nothing.
        assertEquals(listOf("popRoute", "pushRoute", "pushRoute", "popRoute", "pushRoute", "popRoute", "popRoute"),
            presentation.calls("flutter/navigation").drop(1).map { it.method })
    }

    @Test
    fun closeDismissesThePresentationAndEndsItsSession() = DartSide().use { dart ->
        dart.presented()
        dart.call(channel, "pushRoute", route("/order", "o"))
        assertEquals(listOf(true), dart.call(channel, "close"))
        // close dismisses the dialog, removes the engine from the cache and drops the stored route
        // data.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(FlutterEngineCache.getInstance().get(FlutterPresentationPlugin.engineName))
        assertEquals(listOf(null), dart.call(channel, "get", "/order"))
        // The next session starts from its own initial route, so /order is pushed again.
        val again = dart.presented()
        assertEquals(listOf(true), dart.call(channel, "pushRoute", route("/order", "o")))
        // again is a new DartEnd on the new engine, so it sees only this session's navigation
        // calls.
        assertEquals(listOf("setInitialRoute", "pushRoute"), again.calls("flutter/navigation").map { it.method })
    }

    /**
     * Depth-first search for the first FlutterView in a view tree; null when there is none.
     */
    private fun findFlutterView(view: View): FlutterView? = view as? FlutterView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findFlutterView(group.getChildAt(it)) } }
}
