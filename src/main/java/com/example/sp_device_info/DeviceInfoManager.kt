package com.example.sp_device_info

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Reads the processor's name and load from /proc, and the memory figures from the ActivityManager
 * kept by getActivityManager, which must run first.
 */
object DeviceInfoManager {
    private var activityManager: ActivityManager? = null

    fun getActivityManager(context: Context): ActivityManager {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager = manager
        return manager
    }

    /**
     * The first of "model name" (x86), "Hardware" or "Processor" (Arm) in /proc/cpuinfo; a kernel
     * that names none of them gives Build.HARDWARE.
     */
    fun getCpuName(): String {
        val fields = File("/proc/cpuinfo").readLines()
            .map { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
        return listOf("model name", "Hardware", "Processor").firstNotNullOfOrNull { key ->
            fields.firstOrNull { it.first == key && it.second.isNotEmpty() }?.second
        } ?: Build.HARDWARE
    }

    /**
     * Percent of processor time spent busy between two readings of /proc/stat taken 360 ms apart.
     */
    fun getTotalCpuRate(): Double {
        val (total1, idle1) = readCpuTimes()
        Thread.sleep(360)
        val (total2, idle2) = readCpuTimes()
        val total = total2 - total1
        if (total <= 0) return 0.0
        return 100.0 * (total - (idle2 - idle1)) / total
    }

    /** Total and idle (idle + iowait) jiffies of the "cpu" line; guest time is already in user. */
    private fun readCpuTimes(): Pair<Long, Long> {
        val times = File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+"))
            .drop(1).take(8).map { it.toLong() }
        return times.sum() to times[3] + times.getOrElse(4) { 0L }
    }

    /** Bytes. */
    fun getTotalMemory(): Long = memoryInfo().totalMem

    /** Percent of the total memory in use, rounded down. */
    fun getUsedPercentValue(): Int {
        val info = memoryInfo()
        return ((info.totalMem - info.availMem) * 100 / info.totalMem).toInt()
    }

    private fun memoryInfo() = ActivityManager.MemoryInfo().also { activityManager!!.getMemoryInfo(it) }
}
