/*
 * Defines the two outcomes, Ok and Cancel, of an ok/cancel choice.
 */
package com.jetbrains.toolbox.platform.notifications

public enum class NotificationOkCancelOutcome {
    Ok,
    Cancel,
}
