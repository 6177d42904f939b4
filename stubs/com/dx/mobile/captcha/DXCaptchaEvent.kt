// Stand-in for the captcha service's result events (a sign-in service: plain stand-in).
package com.dx.mobile.captcha

enum class DXCaptchaEvent {
    DXCAPTCHA_SUCCESS, DXCAPTCHA_FAIL
}
