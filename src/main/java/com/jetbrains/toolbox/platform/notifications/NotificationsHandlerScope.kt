package com.jetbrains.toolbox.platform.notifications

/**
 * Receiver scope for notification action handlers.
 */
public class NotificationsHandlerScope internal constructor(
  internal val presentationBehaviorModifier: NotificationActionExecutionBehaviorModifier,
  internal val urlOpener: (String) -> Unit,
)
