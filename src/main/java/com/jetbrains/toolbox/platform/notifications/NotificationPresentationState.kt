package com.jetbrains.toolbox.platform.notifications

/**
 * Whether a notification is displayed as a popup, or in the notification center.
 */
public enum class NotificationPresentationState(
  /**
   * Whether the notification is currently shown as a popup.
   */
  public val isPopup: Boolean,
  /**
   * Whether the notification has been marked as read.
   */
  public val isRead: Boolean,
) {
  PopupUnread(true, false),
  PopupRead(true, true),
  NotificationCenterUnread(false, false),
  NotificationCenterRead(false, true)
  ;

  /**
   * Marks a notification as read.
   */
  internal fun markAsRead(): NotificationPresentationState = when (this) {
    // The read flag changes but the location (popup or center) is kept, and read states map to
    // themselves.
    PopupUnread -> PopupRead
    NotificationCenterUnread -> NotificationCenterRead
    PopupRead, NotificationCenterRead -> this
  }

  /**
   * Moves a notification from popup to notification center.
   * Only has an effect if the notification is showing as a popup.
   */
  internal fun moveToNotificationCenter(): NotificationPresentationState = when (this) {
    // The read flag is kept when moving. Center states map to themselves.
    PopupUnread -> NotificationCenterUnread
    NotificationCenterUnread, NotificationCenterRead -> this
    PopupRead -> NotificationCenterRead
  }
}
