package com.jetbrains.toolbox.viewmodel

import com.jetbrains.rhizomedb.takeIfExists
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import java.awt.Taskbar
import java.util.concurrent.ConcurrentHashMap

/** Why the app asks for the user's attention. */
enum class ApplicationNotificationRequest { FORCE_UPDATE_REQUIRED }

/** The update notifications the app shows, each with its title. */
enum class UpdaterNotificationDescription(val title: LocalizableString) {
  OutdatedToolbox(trl("Update required")),
}

private val shownUpdaterNotifications = ConcurrentHashMap<UpdaterNotificationDescription, NotificationEntity>()

/** Asks the desktop to draw the user's attention to the app (taskbar or dock), where it can. */
fun requestNotificationAttention(request: ApplicationNotificationRequest) {
  if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION)) {
    Taskbar.getTaskbar().requestUserAttention(true, request == ApplicationNotificationRequest.FORCE_UPDATE_REQUIRED)
  }
}

/** Shows the notification of [description] under the category [id], in place of one shown before. */
suspend fun requestNotification(description: UpdaterNotificationDescription, id: String) {
  clearNotificationByDescription(description)
  shownUpdaterNotifications[description] = change {
    showNotification(
      category = NotificationCategory(id, trl("Toolbox App update")),
      title = description.title,
      icon = NotificationIcon.warning,
      severity = NotificationSeverity.Warning,
      duration = NotificationDuration.Indefinite,
    )
  }
}

/** Removes the notification of [description] if one is shown. */
suspend fun clearNotificationByDescription(description: UpdaterNotificationDescription) {
  val shown = shownUpdaterNotifications.remove(description) ?: return
  change { shown.takeIfExists()?.let { delete(it) } }
}
