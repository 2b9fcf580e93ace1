/*
 * Suspending function that shows the given IdeNotification by calling its own showNotification
 * method.
 */
package com.jetbrains.toolbox.intellij

internal suspend fun showNotificationJob(info: IdeNotification) {
  info.showNotification()
}
