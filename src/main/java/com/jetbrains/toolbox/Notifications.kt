package com.jetbrains.toolbox

/**
 * Tells the user about an outcome: in the app while its window is focused, otherwise as a system
 * notification (see NotificationsImpl).
 */
interface Notifications {
  suspend fun showInfoMessage(message: String)

  suspend fun showErrorMessage(message: String)
}
