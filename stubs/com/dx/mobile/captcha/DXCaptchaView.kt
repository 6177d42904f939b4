// Stand-in for the captcha service's view (a sign-in service: plain stand-in): a slider that,
// released at its end, reports success with a fresh token and, released short of it, a failure.
package com.dx.mobile.captcha

import android.content.Context
import android.widget.SeekBar
import java.util.UUID

class DXCaptchaView(context: Context?) : SeekBar(context) {
    private var listener: DXCaptchaListener? = null

    init {
        max = 100
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val passed = progress == max
                progress = 0
                if (passed) {
                    listener?.handleEvent(this@DXCaptchaView, DXCaptchaEvent.DXCAPTCHA_SUCCESS,
                        mapOf("token" to UUID.randomUUID().toString()))
                } else {
                    listener?.handleEvent(this@DXCaptchaView, DXCaptchaEvent.DXCAPTCHA_FAIL, emptyMap())
                }
            }
        })
    }

    fun init(appId: String) {}

    fun initConfig(config: Map<String, String>) {}

    fun startToLoad(listener: DXCaptchaListener) {
        this.listener = listener
        isEnabled = true
    }

    fun destroy() {
        listener = null
        isEnabled = false
    }
}
