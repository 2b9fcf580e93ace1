package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Category used to group the notifications in the Notifications Pane.
 *
 * @param id An identifier for the Notification Category
 * @param readableName A Localizable String that will be shown in the Notifications Pane
 */
data class NotificationCategory(
  private val id: String,
  private val readableName: LocalizableString
)
