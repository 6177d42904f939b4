/*
 * Adds five plugins to an engine's plugin registry. Each add is in its own try block, so a plugin
 * that fails to construct or attach is logged under TAG, and those before and after it are still
 * registered. Plugins are added in the order of the calls, each under its own class name.
 */
package io.flutter.plugins

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins on an engine. The engine finds this class by name and calls
 * registerWith when it is created.
 */
object GeneratedPluginRegistrant {
    private const val TAG = "GeneratedPluginRegistrant"

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        try {
            flutterEngine.plugins.add(com.example.sp_device_info.SpDeviceInfoPlugin())
        } catch (e: Exception) {
            // The log names both the plugin and its class, so a missing channel can be traced to
            // the plugin that failed.
            Log.e(TAG, "Error registering plugin sp_device_info, com.example.sp_device_info.SpDeviceInfoPlugin", e)
        }
        try {
            flutterEngine.plugins.add(com.norvelor.arms_flutter.ArmsFlutterPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin arms_flutter, com.norvelor.arms_flutter.ArmsFlutterPlugin", e)
        }
        try {
            flutterEngine.plugins.add(com.norvelor.flutter_presentation.FlutterPresentationPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin flutter_presentation, com.norvelor.flutter_presentation.FlutterPresentationPlugin", e)
        }
        try {
            flutterEngine.plugins.add(com.norvelor.mqtt5_native.Mqtt5NativePlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin mqtt5_native, com.norvelor.mqtt5_native.Mqtt5NativePlugin", e)
        }
        try {
            flutterEngine.plugins.add(com.norvelor.printer.flutter_printer.FlutterPrinterPlugin())
        } catch (e: Exception) {
            Log.e(TAG, "Error registering plugin flutter_printer, com.norvelor.printer.flutter_printer.FlutterPrinterPlugin", e)
        }
    }
}
