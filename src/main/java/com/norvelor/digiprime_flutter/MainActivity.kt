/*
 * Hosts the Flutter UI and registers the captcha platform-view factory on the engine once the
 * activity is created.
 */
package com.norvelor.digiprime_flutter

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 添加动态验证工厂
        val engine = flutterEngine
        engine?.dartExecutor
        ?.let { dartExecutor ->
            dartExecutor.binaryMessenger?.let { messenger ->
                val authFactory = SmartAuthVerFactory(messenger, activity)
                // Flutter code must request a platform view under this exact view-type string to
                // get a SmartAuthVer instance from the factory.
                engine?.platformViewsController?.registry?.registerViewFactory("plugins.flutter.io/smart_auth_view_plugin", authFactory)
            }
        }
    }

}
