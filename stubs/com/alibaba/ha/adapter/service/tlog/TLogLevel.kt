// Stand-in for the ARMS monitoring SDK's log levels (a cloud service: plain stand-in).
package com.alibaba.ha.adapter.service.tlog

enum class TLogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
