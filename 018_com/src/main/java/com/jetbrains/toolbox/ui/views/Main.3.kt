/*
 * Renders in a column one progress message per client progress entry, recomposing when the list or
 * any entry's progress flow changes.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.LocalNotificationManager

// Shows a progress message for every client notification that currently reports progress.
@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
  // clientProgressList is read from NotificationManagerImpl, so the local manager is cast to that
  // type.
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationList by notificationManager.clientProgressList.collectAsState()

  notificationList.forEach {
    // Each list entry is a pair, and only its second element, the notification, is used.
    val notification = it.second
    val progress by with(notification.progressFlow) {
      collectAsState(null)
    }

    // Progress starts as null, so an entry shows nothing until its flow first emits.
    progress?.let { state ->
      CwmProgressMessage(
        progressBar = state,
        modifier = notificationModifier,
        onCancel = notification.onCancel
      )
    }
  }
}
