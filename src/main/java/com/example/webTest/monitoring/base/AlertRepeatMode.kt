/*
 * Lists the two policies for whether an alert may be sent again.
 */
package com.example.webTest.monitoring.base

enum class AlertRepeatMode {
    ON_CHANGE_ONLY,
    REPEAT_UNTIL_RESOLVED
}
