// Stand-in for the Flutter engine's LifecycleChannel (the engine is a host program).
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BinaryMessenger

class LifecycleChannel(private val messenger: BinaryMessenger) {
    fun appIsResumed() = messenger.send("flutter/lifecycle", "AppLifecycleState.resumed")
}
