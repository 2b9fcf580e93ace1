/*
 * Lets a notification action choose whether its notification closes after the action runs.
 */
package com.jetbrains.toolbox.platform.notifications

internal interface NotificationActionExecutionBehaviorModifier {
    var closeNotificationAfterExecution: Boolean
}
