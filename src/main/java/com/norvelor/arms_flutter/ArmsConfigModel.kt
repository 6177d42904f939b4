package com.norvelor.arms_flutter

/**
 * Filled by Gson from the config_arms_data JSON; the field names are the JSON keys.
 */
data class ArmsConfigModel(
    var appKey: String?,
    var appVersion: String?,
    var appSecret: String?,
    var channel: String?,
    var aliasName: String?,
    var rasPublicKey: String?
)
