/*
 * Lists four notification severities: Generic, Error, Warning and Success.
 */
package com.jetbrains.toolbox.platform.notifications

public enum class NotificationSeverity {
    Generic, Error, Warning, Success
}
