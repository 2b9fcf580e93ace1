/*
 * Shows notification content in a column, taken from the NotificationManagerImpl supplied through
 * the composition local. One composable turns the manager's warning state into a warning message
 * with optional action buttons. The other draws one progress message for each entry in the
 * manager's client progress list. Both read the manager's flows with collectAsState, so they
 * recompose whenever those flows emit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.components.DynamicErrorMessage
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
private fun ColumnScope.SelfUpdateWarningNotification(notificationModifier: Modifier = Modifier) {
  val i18n = LocalI18n.current
  // The supplied manager must be a NotificationManagerImpl, or this cast throws.
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notification by notificationManager.warning.collectAsState()

  // Keeps the last warning so it can still be shown while the message animates out
  var warningCopy by remember { mutableStateOf(notification) }
  // The effect runs again each time the warning changes, but it skips null, so warningCopy keeps
  // the last warning after visible becomes false.
  LaunchedEffect(notification) {
    if (notification != null) warningCopy = notification
  }
  DynamicErrorMessage(visible = notification != null, modifier = notificationModifier) {
    warningCopy?.let { warning ->
      VerticalZebra(1.unit) {
        Text(
          text = warning.simpleText(),
          style = Typography.caption().copy(textAlign = TextAlign.Start),
          color = JewelTheme.globalColors.text.warning,
          maxLines = 100
        )
        // The action slot is shown only when isActionAvailable accepts this warning's action list.
        if (isActionAvailable(i18n, warning.actionList)) {
          ActionSlot(
            i18n = i18n,
            actionList = warning.actionList,
            onActionClick = warning.onAction,
            showNativeBadge = false,
            canOverflow = false
          )
        }
      }
    }
  }
}

@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
  val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
  val notificationList by notificationManager.clientProgressList.collectAsState()
  // Each entry's key is ignored, and each value must be a CWMNotification, or the cast throws.
  notificationList.forEach { (_, notification) ->
    val cwm = notification as NotificationManagerImpl.Companion.CWMNotification
    // The initial value is null, so no message is drawn for an entry until its progress flow emits
    // its first item.
    val progressState = cwm.progressFlow.collectAsState(initial = null)
    progressState.value?.let {
      CwmProgressMessage(
        progressItem = it,
        modifier = notificationModifier,
        onCancel = cwm.onCancel
      )
    }
  }
}
