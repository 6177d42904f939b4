// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is a host program).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

class ActivityPluginBinding(val activity: Activity)
