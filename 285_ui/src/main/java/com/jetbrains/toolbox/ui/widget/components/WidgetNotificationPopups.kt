package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.NotificationsPlacement
import com.jetbrains.toolbox.ui.notifications.NotificationMessage
import com.jetbrains.toolbox.ui.notifications.NotificationEnterTransition
import kotlin.math.roundToInt
import org.jetbrains.crystal.layout.SpacedColumn

// The widget's notification popup cards, laid out in a `SpacedColumn(widgetNotificationsGap)`
// and shown only while `state.popupsFloating` is set.
@Composable
internal fun WidgetNotificationPopups(
  notifications: List<NotificationEntity>,
  state: WidgetNotificationsState,
  modifier: Modifier = Modifier,
) {
  // Every card sits in a key(notification.eid) block, which gives the list stable identity.
  SpacedColumn(space = widgetNotificationsGap, modifier = modifier.fillMaxWidth()) {
    notifications.forEach { notification ->
      key(notification.eid) {
        // Flipped to true after the first composition so the card animates in.
        val appeared = remember { mutableStateOf(false) }
        // Clearing this flag disposes the effects below, so every card's bounds are forgotten.
        // `appeared` is remembered outside the check and keeps its value, so cards that already
        // appeared do not animate in again when floating resumes.
        if (state.popupsFloating) {
          // Animate in on first composition (`enter = NotificationEnterTransition,
          // exit = ExitTransition.None`).
          LaunchedEffect(Unit) { appeared.value = true }
          // Forget the card's registered bounds when it leaves the composition.
          DisposableEffect(notification.eid) { onDispose { state.forgetCard(notification.eid) } }
          // `Modifier.fillMaxWidth()` keeps the wrapper as wide as the column, so the inner
          // `NotificationMessage` can fill it.
          //
          // Position registration uses `onGloballyPositioned` on the same modifier chain
          // as the AnimatedVisibility.
          AnimatedVisibility(
            visible = appeared.value,
            modifier = Modifier
              .fillMaxWidth()
              .onGloballyPositioned { coords ->
                val top = coords.positionInRoot().y.roundToInt()
                // Bounds are root-relative whole pixels. For example, a y of 120.6 rounds to 121,
                // and a height of 48 registers 121..169. This runs on every layout change, so the
                // registered bounds track the card during the enter animation and any later moves.
                state.updateCardBounds(notification.eid, top, top + coords.size.height)
              },
            enter = NotificationEnterTransition,
            exit = ExitTransition.None,
          ) {
            NotificationMessage(
              entity = notification,
              placement = NotificationsPlacement.OverContent,
            )
          }
        }
      }
    }
  }
}
