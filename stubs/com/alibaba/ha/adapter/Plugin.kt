// Stand-in for the ARMS monitoring SDK's plugin names (a cloud service: plain stand-in).
package com.alibaba.ha.adapter

enum class Plugin {
    apm, tlog, crashreporter
}
