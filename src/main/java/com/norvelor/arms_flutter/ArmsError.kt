/*
 * Failure reasons; value is the message text of the failed Result.
 */
package com.norvelor.arms_flutter

enum class ArmsError(val value: String) {
    ServerNotFound("server not found: set it up with setup_servers")
}
