package com.norvelor.arms_flutter

/**
 * A Dart error with its stack trace as text.
 */
data class ArmsCustomError(var message: String?, var stackTrace: String?)
