/*
 * Log entry fields sent from Flutter, decoded by Gson for arms_log.
 */
package com.norvelor.arms_flutter

data class ArmsLogModel(
    var model: String?,
    var tag: String?,
    var manual: Boolean?,
    var level: String?,
    val message: String?
)
