// Stand-in for the Flutter engine's PlatformView (the engine is a host program).
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
