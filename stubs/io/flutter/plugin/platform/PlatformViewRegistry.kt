// Stand-in for the Flutter engine's PlatformViewRegistry (the engine is a host program).
package io.flutter.plugin.platform

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}
