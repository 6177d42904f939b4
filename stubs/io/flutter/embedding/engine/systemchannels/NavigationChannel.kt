// Stand-in for the Flutter engine's NavigationChannel (the engine is a host program).
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class NavigationChannel(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "flutter/navigation")

    fun setInitialRoute(initialRoute: String) = channel.invokeMethod("setInitialRoute", initialRoute)

    fun pushRoute(route: String) = channel.invokeMethod("pushRoute", route)

    fun popRoute() = channel.invokeMethod("popRoute", null)
}
