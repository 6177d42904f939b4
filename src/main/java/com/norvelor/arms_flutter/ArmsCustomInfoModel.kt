package com.norvelor.arms_flutter

/**
 * One piece of custom information, e.g. the page as context or an exception's type and message.
 */
data class ArmsCustomInfoModel(var key: String?, var value: String?)
