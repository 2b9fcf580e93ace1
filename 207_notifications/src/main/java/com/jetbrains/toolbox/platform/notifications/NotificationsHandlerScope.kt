package com.jetbrains.toolbox.platform.notifications

/**
 * Receiver scope for notification action handlers.
 */
public class NotificationsHandlerScope(
  internal val presentationBehaviorModifier: NotificationActionExecutionBehaviorModifier,
  internal val urlOpener: (String) -> Unit,
)
