// Stand-in for the Flutter engine's PlatformViewFactory (the engine is a host program); creation
// arguments arrive as they are, with no codec.
package io.flutter.plugin.platform

import android.content.Context

abstract class PlatformViewFactory {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}
