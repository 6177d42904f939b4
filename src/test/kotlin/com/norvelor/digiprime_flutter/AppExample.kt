package com.norvelor.digiprime_flutter

import android.app.ActivityManager
import android.view.Display
import com.norvelor.printer.flutter_printer.attachUsbPrinter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/**
 * Starts the app and, playing its Dart code, asks each of a few plugins for an answer:
 * `mvn -B -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() = DartSide().use { dart ->
        // The device: 4 GiB of memory with 1 GiB free, a 1024 px customer display beside the
        // 1920 px main one, and a USB printer attached.
        shadowOf(dart.activity.applicationContext.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 })
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1920dp-h1080dp")
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)
        attachUsbPrinter(1155, 22304)
        dart.listen("usb_printer")

        for (method in listOf("cpu_name", "cpu_avg", "memory_total", "memory_avg")) {
            println("sp_device_info $method -> ${dart.call("sp_device_info", method)!![0]}")
        }
        println("flutter_presentation isPresentation -> ${dart.call("flutter_presentation", "isPresentation")!![0]}")
        println("usb_printer getUsbDevices -> ${dart.call("usb_printer", "getUsbDevices", listOf(null, null))!![0]}")
        dart.await("the scan result") { dart.calls("usb_printer").isNotEmpty() }
        println("usb_printer scanResult event -> ${dart.calls("usb_printer").last().arguments}")
    }
}
