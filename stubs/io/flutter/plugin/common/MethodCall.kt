// Stand-in for the Flutter engine's MethodCall (the engine is a host program).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
