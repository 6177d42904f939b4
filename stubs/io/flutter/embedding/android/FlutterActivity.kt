// Stand-in for the Flutter engine's FlutterActivity (the engine is a host program): it creates the
// engine, shows a FlutterView attached to it, starts Dart and attaches itself to the plugins.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    val activity: Activity get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        val flutterView = FlutterView(this)
        flutterView.attachToFlutterEngine(engine)
        setContentView(flutterView)
        engine.platformViewsController.attach(this, flutterView, engine.dartExecutor)
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        engine.plugins.attachToActivity(this)
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        super.onDestroy()
    }
}
