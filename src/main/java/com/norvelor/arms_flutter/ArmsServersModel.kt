package com.norvelor.arms_flutter

/**
 * The setup_servers JSON: monitor names such as "apm", "log" and "crash".
 */
data class ArmsServersModel(var servers: List<String>)
