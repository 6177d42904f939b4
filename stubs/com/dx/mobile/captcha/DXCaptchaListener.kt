// Stand-in for the captcha service's result listener (a sign-in service: plain stand-in).
package com.dx.mobile.captcha

fun interface DXCaptchaListener {
    fun handleEvent(view: DXCaptchaView, event: DXCaptchaEvent, args: Map<String, String>)
}
