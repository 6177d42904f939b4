// Stand-in for the ARMS monitoring SDK's start configuration (a cloud service: plain stand-in).
package com.alibaba.ha.adapter

import android.app.Application
import android.content.Context

class AliHaConfig {
    var appKey: String? = null
    var appVersion: String? = null
    var appSecret: String? = null
    var channel: String? = null
    var userNick: String? = null
    var application: Application? = null
    var context: Context? = null
    var isAliyunos: Boolean = false
    var rsaPublicKey: String? = null
}
