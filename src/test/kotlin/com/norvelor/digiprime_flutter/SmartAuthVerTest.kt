/*
 * Creates captcha slider views through the platform-views channel and drags their thumbs with
 * synthetic touch events. It then checks what the view sends on smart_auth_ver_method_chanel:
 * success with a non-blank token after a full drag, and failure with an empty map after a half
 * drag. Disposing a view must disable it and detach it from its parent.
 */
package com.norvelor.digiprime_flutter

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import com.dx.mobile.captcha.DXCaptchaView
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartAuthVerTest {
    private val views = "flutter/platform_views"
    private val channel = "smart_auth_ver_method_chanel"

    private fun DartSide.slider(id: Int): DXCaptchaView {
        assertEquals(listOf(id), call(views, "create", mapOf("id" to id, "viewType" to "plugins.flutter.io/smart_auth_view_plugin")))
        // Waits for the window to lay out, so the new view has a size before it is found and
        // dragged.
        await("layout") { activity.window.decorView.width > 0 }
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FlutterView
        // The newest platform view is the FlutterView's last child.
        return container.getChildAt(container.childCount - 1) as DXCaptchaView
    }

    /** Drags the slider's thumb from its start to [share] of its width and lets go. */
    private fun DXCaptchaView.drag(share: Float) {
        val time = SystemClock.uptimeMillis()
        val y = height / 2f
        // Target x inside the padded track, e.g. padding 10 and width 210 at share 0.5 gives 10 +
        // 0.5 × 190 = 105.
        val to = paddingLeft + share * (width - paddingLeft - paddingRight)
        // Down at the start, a move to half the target, a move to the target, and up there, all
        // with the same timestamps.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to paddingLeft.toFloat(), MotionEvent.ACTION_MOVE to to / 2,
            MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
        }
    }

    @Test
    fun sliderReportsSuccessWithATokenOrFailureAndDisposeDestroysIt() = DartSide().use { dart ->
        dart.listen(channel)
        val first = dart.slider(7)
        first.drag(1f)
        // The full drag must send exactly one call.
        val success = dart.calls(channel).single()
        assertEquals("smart_auth_ver_success", success.method)
        assertTrue((success.arguments as Map<*, *>)["token"].toString().isNotBlank())
        dart.slider(8).drag(0.5f)
        val failed = dart.calls(channel).last()
        assertEquals("smart_auth_ver_failed", failed.method)
        assertEquals(mapOf<String, Any>(), failed.arguments)
        // dispose answers a null result; the view is then checked for being disabled and detached.
        assertEquals(listOf(null), dart.call(views, "dispose", mapOf("id" to 7)))
        assertFalse(first.isEnabled)
        assertEquals(null, first.parent)
    }
}
