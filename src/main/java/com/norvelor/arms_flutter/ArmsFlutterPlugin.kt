/*
 * Ties an ArmsBridgeManager to the engine's lifetime. Attaching builds one on the "arms_flutter"
 * channel with the application context cast to Application, and detaching lets it clean up and
 * then drops it.
 */
package com.norvelor.arms_flutter

import android.app.Application
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class ArmsFlutterPlugin : FlutterPlugin {
    private var bridgeManager: ArmsBridgeManager? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        bridgeManager = ArmsBridgeManager(
            MethodChannel(binding.binaryMessenger, "arms_flutter"),
            binding.applicationContext as Application
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cleared after onDetached so that a later attach builds a fresh bridge.
        bridgeManager?.onDetached()
        bridgeManager = null
    }
}
