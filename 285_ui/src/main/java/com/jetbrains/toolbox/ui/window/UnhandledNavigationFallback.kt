package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification

import fleet.kernel.change

/**
 * Requests the main window to be shown and tells the user that the requested
 * page could not be opened.
 */
internal suspend fun fallBackToMainWindow() {
  // The helper is a ChangeScope extension, so the show request and the notification are both
  // issued inside one change block.
  change {
    notifyMainWindowNavigationFailure()
  }
}

/**
 * Shows the main window and emits a short warning notification in the main
 * window navigation category (see [fallBackToMainWindow]).
 */
private fun ChangeScope.notifyMainWindowNavigationFailure() {
    WindowShowRequestEntity.requestShow(KnownWindowIds.mainWindow, false)

    // The notification is a short warning, and its text goes through trl for translation.
    showNotification(
        MainWindowNavigationCategory,
        trl("Could not open the requested page"),
        NotificationIcon.warning,
        NotificationSeverity.Warning,
        duration = NotificationDuration.Short,
    )
}
