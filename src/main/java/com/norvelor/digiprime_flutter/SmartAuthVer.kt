/*
 * Wraps a captcha view as a Flutter platform view. The view is built, configured and told to load
 * in the constructor. Its success and failure events are forwarded to Dart over a method channel,
 * and the view is destroyed when Flutter disposes the platform view.
 */
package com.norvelor.digiprime_flutter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.dx.mobile.captcha.DXCaptchaEvent
import com.dx.mobile.captcha.DXCaptchaView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class SmartAuthVer(context: Context?, activity: Activity, messenger: BinaryMessenger, viewId: Int, args: Map<String, Any?>?) : PlatformView {

    // 与 Flutter 交互的 Channel
    private val mChannel = MethodChannel(messenger, "smart_auth_ver_method_chanel")

    private val TAG = "DXCaptcha"

    // 验证控件 
    private var dxCaptcha: DXCaptchaView? = null

    init {
        dxCaptcha = DXCaptchaView(context)
        // 替换为自己申请的appId
        dxCaptcha?.init("YOUR_DX_CAPTCHA_APP_ID")
        // 新增配置项：自建服务域名
        val extra: HashMap<String, String> = HashMap()
        extra["apiSrever"] = "https://api-pro.dingxiang-inc.com"
        dxCaptcha?.initConfig(extra)
        // 开始加载验证弹层
        dxCaptcha?.startToLoad { view, event, map ->
            when (event) {
                // 验证成功
                DXCaptchaEvent.DXCAPTCHA_SUCCESS ->
                {
                    // The token is cast as nullable, so a missing entry is sent to Dart as a null
                    // token rather than throwing.
                    val token = map["token"] as String?
                    Log.i(TAG, "Verify Success.")
                    // Dart gets the token in a map under the key "token".
                    mChannel.invokeMethod("smart_auth_ver_success", mapOf("token" to token))
                    true
                }
                // 验证失败
                DXCaptchaEvent.DXCAPTCHA_FAIL -> {
                    Log.i(TAG,"Verify Failed.")
                    // Failure sends an empty map, so Dart cannot tell failures apart from the
                    // arguments.
                    mChannel.invokeMethod("smart_auth_ver_failed", mapOf<String, Any>())
                    true
                }
                else -> null
            }
        }
    }

    /**
     * Flutter embeds whatever this returns, which is the captcha view created in init.
     */
    override fun getView(): View? {
        return dxCaptcha
    }

    override fun dispose() {
        dxCaptcha?.destroy()
    }

}
