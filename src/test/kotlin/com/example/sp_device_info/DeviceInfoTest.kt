/*
 * Drives the sp_device_info channel from a simulated Dart side under Robolectric. The CPU answers
 * are checked against the host's own /proc files, and the memory answers against figures set on
 * the shadow ActivityManager. Each test starts and closes its own activity through DartSide.use.
 */
package com.example.sp_device_info

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.norvelor.digiprime_flutter.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val channel = "sp_device_info"

    @Test
    fun cpuNameComesFromThisMachine() = DartSide().use { dart ->
        val name = dart.call(channel, "cpu_name")!![0] as String
        // The name must appear in the host's /proc/cpuinfo, or equal Build.HARDWARE when no known
        // key is found.
        assertTrue(name, name.isNotBlank() && (File("/proc/cpuinfo").readText().contains(name) || name == Build.HARDWARE))
    }

    @Test
    fun cpuLoadIsAPercentage() = DartSide().use { dart ->
        val load = dart.call(channel, "cpu_avg")!![0] as Double
        assertTrue("$load", load in 0.0..100.0)
    }

    @Test
    fun memoryFiguresFollowTheDevice() = DartSide().use { dart ->
        val manager = dart.activity.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        fun device(total: Long, available: Long) = shadowOf(manager).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = total; availMem = available })
        // 4 GiB with 1 GiB free: memory_total answers 4096.0 (MiB as a Double), and memory_avg
        // gives (4 − 1) × 100 / 4 = 75.
        device(4L shl 30, 1L shl 30)
        assertEquals(listOf(4096.0), dart.call(channel, "memory_total"))
        assertEquals(listOf(75), dart.call(channel, "memory_avg"))
        device(2L shl 30, 1L shl 29)
        assertEquals(listOf(2048.0), dart.call(channel, "memory_total"))
        // Rounded down: 1.5 of 2 GiB in use.
        assertEquals(listOf(75), dart.call(channel, "memory_avg"))
        device(3L shl 30, 2L shl 30)
        // 3 GiB with 2 GiB free: 1 × 100 / 3 = 33.3, cut to 33.
        assertEquals(listOf(33), dart.call(channel, "memory_avg"))
    }

    /**
     * A null envelope means the channel answered notImplemented.
     */
    @Test
    fun unknownMethodIsNotImplemented() = DartSide().use { dart ->
        assertNull(dart.call(channel, "battery"))
    }
}
