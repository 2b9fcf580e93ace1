/*
 * Closes every window through the window manager, waits five seconds, then shows a short
 * informational notification saying the window was hidden.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.delay

class HideWindowsAndNotify (
  private val windowManager: WindowManager
) {

  suspend fun run() {
    windowManager.closeAllWindows()

    // Suspends rather than blocks; if the calling coroutine is cancelled during the wait, no
    // notification is shown.
    delay(5000L)

    change {
      // A new category with id test-delayed is built on each run, and the title is marked as not
      // translated.
      showNotification(
        category = NotificationCategory("test-delayed", trl("Test Delayed")),
        title = "Window was hidden 5 seconds ago!".notr(),
        icon = NotificationIcon.info,
        severity = NotificationSeverity.Generic,
        duration = NotificationDuration.Short,
      )
    }
  }
}
