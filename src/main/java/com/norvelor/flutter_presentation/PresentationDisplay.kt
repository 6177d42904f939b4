/*
 * Renders the cached presentation engine on a secondary display. When the Presentation is created,
 * it fills the display with a layout holding one FlutterView and attaches that view to the engine
 * stored under FlutterPresentationPlugin.engineName.
 */
package com.norvelor.flutter_presentation

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.ViewGroup
import android.widget.FrameLayout
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class PresentationDisplay(context: Context, display: Display) :
    Presentation(context, display) {
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A full-size frame is the content root, and the FlutterView is added with the same
        // match-parent params so it covers the whole display.
        val rootView = FrameLayout(context)
        val flp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootView.setLayoutParams(flp)
        setContentView(rootView)

        val flutterView = FlutterView(context)
        rootView.addView(flutterView, flp)

        // The engine is fetched at creation time, so it must already be cached. If it is missing,
        // only an error is logged and the view stays blank.
        val engine: FlutterEngine? = FlutterEngineCache.getInstance().get(FlutterPresentationPlugin.engineName)
        if (engine != null) {
            flutterView.attachToFlutterEngine(engine)
        } else {
            Log.e(
                "PresentationDisplay",
                "Can't find the FlutterEngine with cache name flutter_presentation"
            )
        }
    }
}
