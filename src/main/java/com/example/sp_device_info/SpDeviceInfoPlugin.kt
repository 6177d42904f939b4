package com.example.sp_device_info

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class SpDeviceInfoPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The name must match the MethodChannel name used on the Dart side, or calls never arrive
    // here.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "sp_device_info")
    // Runs before the handler is registered, so it has finished before any call is handled.
    DeviceInfoManager.getActivityManager(flutterPluginBinding.applicationContext)
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {

    when (call.method) {
      "cpu_name" -> result.success(DeviceInfoManager.getCpuName())
      "cpu_avg" -> result.success(DeviceInfoManager.getTotalCpuRate())
      ///兆字节
      "memory_total" -> result.success(DeviceInfoManager.getTotalMemory() / (1024 * 1024.0))
      "memory_avg" -> result.success(DeviceInfoManager.getUsedPercentValue())
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops the engine routing further calls to this instance.
    channel.setMethodCallHandler(null)
  }
}
