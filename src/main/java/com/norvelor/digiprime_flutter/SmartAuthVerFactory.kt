package com.norvelor.digiprime_flutter

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates a captcha platform view for each view that Dart asks for.
 */
class SmartAuthVerFactory(private val messenger: BinaryMessenger, private val activity: Activity) :
    PlatformViewFactory() {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView =
        SmartAuthVer(context, activity, messenger, viewId, args as Map<String, Any?>?)
}
