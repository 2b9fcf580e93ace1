/*
 * Shows a top-aligned column of notifications: first a "checking for updates" message while
 * applications refresh, then one progress message per client progress entry. The refresh status
 * and the progress list are state flows from composition locals, collected as Compose state, so
 * any change recomposes the column.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NotificationList(modifier: Modifier = Modifier, notificationModifier: Modifier = Modifier) {
  val refreshStatus by LocalApplicationsRefresher.current.status.collectAsState()

  CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {
    // Animating content size makes the column grow or shrink smoothly as messages appear or
    // disappear.
    Column(modifier = modifier.animateContentSize(animationSpec = fastTween()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Binding the delegated value to a local lets the branch smart-cast it to Refreshing and
      // read its reason.
      when (val status = refreshStatus) {
        is ApplicationsRefreshStatus.Refreshing -> {
          val reason = status.reason
          // Refreshes triggered by showing the window don't get the "checking for updates" message
          if (reason != ModelUpdateReason.WINDOW_SHOWN) {
            CheckingForUpdatesMessage(notificationModifier)
          }
        }

        else -> {}
      }

      CWMNotificationsList(notificationModifier)
    }
  }
}

@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
  // The cast expects the provided manager to be NotificationManagerImpl; any other implementation
  // throws ClassCastException here.
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationList by notificationManager.clientProgressList.collectAsState()

  // The entry keys are ignored, and each entry collects its own progress flow.
  notificationList.forEach { (_, notification) ->
    val progressState by notification.progressFlow.collectAsState(initial = null)

    // Copied to a local for the smart cast; with a null initial value, nothing renders until the
    // flow emits.
    val progress = progressState
    if (progress != null) {
      CwmProgressMessage(progress, notificationModifier, notification.onCancel)
    }
  }
}
