/*
 * Shows a second Flutter engine on an external presentation display and drives its navigation from
 * the main app over the "flutter_presentation" channel. "initRoute" must run first. It picks a
 * presentation display, starts a new engine with the given initial route, caches it under
 * engineName and shows a PresentationDisplay that attaches to it. Route calls then mirror pushes,
 * pops and replacements in a static route stack and forward them to the cached engine's navigation
 * channel. Data for each route is kept in a static map that Dart reads back with "get". "close"
 * tears everything down.
 */
package com.norvelor.flutter_presentation

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.view.Display
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class FlutterPresentationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Held in the companion object, so this state is shared by every plugin instance and outlives
     * any one engine attachment.
     */
    companion object {
        /**
         * Set only by a successful initRoute and cleared by close. While false, the route calls
         * return false or null without touching any engine.
         */
        private var isInit = false
        /**
         * Maps a route name to the data string last sent with it; the presentation side reads it
         * through "get".
         */
        private var argumentMap = mutableMapOf<String, String?>()
        /**
         * Mirrors the routes pushed on the presentation engine; the last entry is treated as the
         * current route. The initial route from initRoute is not added, so it starts empty.
         */
        private val routeStack = mutableListOf<String>()
        /**
         * Serves both as the FlutterEngineCache key and as the name of the channel opened on the
         * presentation engine's messenger.
         */
        const val engineName = "flutter_presentation"
    }

    private lateinit var channel: MethodChannel
    /**
     * The activity from the ActivityAware callbacks. It is null before an activity is attached,
     * and isPresentation then throws on the !!.
     */
    private var _context: Context? = null
    private var presentationDisplay: PresentationDisplay? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_presentation")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPresentation" -> {
                val displayManager = _context!!.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val displays = displayManager.displays

                // Only the first two displays are compared. For example, a 1920-wide primary and
                // an 800-wide secondary give 1920 - 800 = 1120 > 100, so the result is true. A
                // secondary that is wider or within 100 pixels gives false.
                if (displays != null && displays.size > 1) {
                    val rect1 = Rect()
                    displays[0].getRectSize(rect1)
                    val rect2 = Rect()
                    displays[1].getRectSize(rect2)
                    if ((rect1.right - rect2.right) > 100) {
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } else {
                    result.success(false)
                }
            }
            "pushRoute" -> {
                if (!isInit) {
                    result.success(false)
                    return
                }
                // A non-map argument makes this cast throw.
                val arguments: Map<*, *> = call.arguments as Map<*, *>
                val route = arguments["route"] as? String
                val data = arguments["data"] as? String

                if (route == null) {
                    result.error("-1", "route 为空", null)
                    return
                }
                // A route already on the stack is not pushed again. Its data is instead delivered
                // as a method call named after the route on the engineName channel, so the Dart
                // side can refresh in place. For example, pushing "a" twice sends
                // invokeMethod("a", data) the second time.
                if (!routeStack.contains(route)) {
                    routeStack.add(route)
                    argumentMap[route] = data
                    FlutterEngineCache.getInstance().get(engineName)?.navigationChannel?.pushRoute(route)
                } else {
                    argumentMap[route] = data
                    val binaryMessenger = FlutterEngineCache.getInstance().get(engineName)!!.dartExecutor.binaryMessenger
                    MethodChannel(binaryMessenger, engineName).invokeMethod(route, data)
                }
                result.success(true)

            }

            "getCurrentRoute" -> {
                if (!isInit) {
                    result.success(null)
                    return
                }
                if(routeStack.isNotEmpty()) result.success(routeStack.last())
                else result.success(null)
            }
            "replaceRoute" -> {
                if (!isInit) {
                    result.success(false)
                    return
                }
                val arguments: Map<*, *> = call.arguments as Map<*, *>
                val route = arguments["route"] as? String
                val data = arguments["data"] as? String

                if (route == null) {
                    result.error("-1", "route 为空", null)
                    return
                }
                if (!routeStack.contains(route)) {
                    // Replacing swaps the top entry. For example, stack [home, a] replaced with b
                    // becomes [home, b]. On an empty stack nothing is removed, yet popRoute is
                    // still sent to the engine before the push.
                    if(routeStack.isNotEmpty()) routeStack.removeLast()
                    routeStack.add(route)
                    argumentMap[route] = data

                    FlutterEngineCache.getInstance().get(engineName)?.navigationChannel?.popRoute()
                    FlutterEngineCache.getInstance().get(engineName)?.navigationChannel?.pushRoute(route)
                } else {
                    argumentMap[route] = data
                    val binaryMessenger = FlutterEngineCache.getInstance().get(engineName)!!.dartExecutor.binaryMessenger
                    MethodChannel(binaryMessenger, engineName).invokeMethod(route, data)
                }
                result.success(true)
            }

            "get" -> {
                if (!isInit) {
                    result.success(null)
                    return
                }
                // The argument is a bare string naming the route. The result is the data last
                // stored for it, or null if none was stored.
                val key = call.arguments as? String
                if (key == null) {
                    result.error("-1", "param 为空", null)
                    return
                }
                result.success(argumentMap[key])
            }
            "close" -> {
                // Runs even when never initialized. The engine is destroyed and removed from the
                // cache, so the next initRoute always builds a fresh one.
                isInit = false
                argumentMap.clear()
                routeStack.clear()
                presentationDisplay?.dismiss()
                presentationDisplay = null
                FlutterEngineCache.getInstance().get(engineName)?.destroy()
                FlutterEngineCache.getInstance().remove(engineName)
                result.success(true)
            }
            "popRoute" -> {
                if (!isInit) {
                    result.success(false)
                    return
                }
                val engine = FlutterEngineCache.getInstance().get(engineName)
                // Popping with an empty stack does nothing but still reports true.
                if(routeStack.isNotEmpty()) {
                    routeStack.removeLast()
                    engine?.navigationChannel?.popRoute()
                }
                result.success(true)
            }
            "initRoute" -> {
                // Unlike the other route calls, the argument here is a plain string, and no isInit
                // check applies, since this call is what sets it.
                val route = call.arguments as? String
                if (route == null) {
                    result.error("-1", "route 为空", null)
                    return
                }
                val context = _context
                if (context == null) {
                    result.error("-2", "context 为空", null)
                    return
                }
                val mDisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                var targetDisplay: Display? = null
                // The last display flagged as a presentation display wins
                val displays =
                    mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                if (displays != null) {
                    for (display in displays) {
                        // Only displays whose flags include FLAG_PRESENTATION are kept, even
                        // within the presentation category.
                        if (display.flags and Display.FLAG_PRESENTATION != 0) {
                            targetDisplay = display
                        }
                    }
                }

                if (targetDisplay != null) {
                    // Order matters here. The initial route is read when the Dart entrypoint
                    // starts, so it must be set before execution. The engine must be cached before
                    // show(), because PresentationDisplay.onCreate looks it up under engineName.
                    // An earlier session's presentation and engine are ended first.
                    this.presentationDisplay?.dismiss()
                    FlutterEngineCache.getInstance().get(engineName)?.destroy()
                    val flutterEngine = FlutterEngine(context)
                    flutterEngine.navigationChannel.setInitialRoute(route)
                    val dartEntrypoint = DartExecutor.DartEntrypoint.createDefault()
                    flutterEngine.dartExecutor.executeDartEntrypoint(dartEntrypoint)
                    // No activity drives this engine's lifecycle, so it is marked resumed here
                    // directly.
                    flutterEngine.lifecycleChannel.appIsResumed()
                    // Must precede show(), because PresentationDisplay.onCreate looks the engine
                    // up under this name.
                    FlutterEngineCache.getInstance().put(engineName, flutterEngine)
                    this.presentationDisplay = PresentationDisplay(context, targetDisplay)
                    this.presentationDisplay!!.show()

                    // Set only after the display is shown, so a failed lookup above leaves route
                    // calls disabled.
                    isInit = true
                    result.success(true)
                } else {
                    // Without a presentation display, no engine is created and the earlier state
                    // is left as it was.
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Only the argument map is cleared and the presentation dismissed. isInit, the route stack and
     * the cached engine are left as they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        argumentMap.clear()
        channel.setMethodCallHandler(null)
        presentationDisplay?.dismiss()
    }

    /**
     * ActivityAware start ***************
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The activity is stored as the Context that initRoute and isPresentation use for
        // DisplayManager and for the new engine.
        _context = binding.activity
    }
    override fun onDetachedFromActivity() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        _context = binding.activity
    }
    override fun onDetachedFromActivityForConfigChanges() {}
    /**
     * ActivityAware end ***************
     */
}
