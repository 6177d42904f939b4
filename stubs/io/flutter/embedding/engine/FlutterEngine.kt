// Stand-in for the Flutter engine (a host program): it keeps the channels the project uses and, as
// the engine does, registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant.
package io.flutter.embedding.engine

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.systemchannels.LifecycleChannel
import io.flutter.embedding.engine.systemchannels.NavigationChannel
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val navigationChannel = NavigationChannel(dartExecutor)
    val lifecycleChannel = LifecycleChannel(dartExecutor)
    val platformViewsController = PlatformViewsController()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))

    init {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, this)
        } catch (e: Exception) {
            Log.w("FlutterEngine", "Could not register plugins through GeneratedPluginRegistrant", e)
        }
    }

    fun destroy() = plugins.removeAll()
}
