// Stand-in for the Flutter engine's PlatformViewsController (the engine is a host program). Dart asks
// on "flutter/platform_views" to "create" a view ({id, viewType, params}) of a registered type, which
// is added to the activity's FlutterView, and to "dispose" one ({id}).
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Unlike Flutter's controller, this stub answers only "create" and "dispose", so "resize", "touch"
 * and other calls get not-implemented, and a "create" for an id in use overwrites that id's entry
 * instead of failing.
 */
class PlatformViewsController {
    private val factories = mutableMapOf<String, PlatformViewFactory>()
    private val views = mutableMapOf<Int, PlatformView>()

    val registry: PlatformViewRegistry = object : PlatformViewRegistry {
        override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
            if (factories.containsKey(viewTypeId)) return false
            factories[viewTypeId] = factory
            return true
        }
    }

    fun attach(context: Context, container: ViewGroup, messenger: BinaryMessenger) {
        MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                val args = call.arguments as Map<*, *>
                val id = args["id"] as Int
                when (call.method) {
                    "create" -> {
                        val factory = factories[args["viewType"]]
                            ?: return result.error("error", "unregistered view type: ${args["viewType"]}", null)
                        val view = factory.create(context, id, args["params"])
                        views[id] = view
                        view.getView()?.let { container.addView(it) }
                        result.success(id)
                    }
                    "dispose" -> {
                        val view = views.remove(id) ?: return result.error("error", "no view with id $id", null)
                        view.getView()?.let { container.removeView(it) }
                        view.dispose()
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        })
    }
}
