/*
 * Shows one notification card for each entity in a spaced, full-width column, but only while
 * state.popupsFloating is true. Each card is keyed by its eid, so its remembered appearance flag
 * and its effects stay with that notification when the list changes. A card slides in through an
 * enter animation that starts after its first composition. It reports its vertical extent in root
 * coordinates to the shared state and removes that entry when it leaves composition.
 */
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

@Composable
fun WidgetNotificationPopups(
    notifications: List<NotificationEntity>,
    state: WidgetNotificationsState,
    modifier: Modifier = Modifier
) {
    SpacedColumn(widgetNotificationsGap, modifier.fillMaxWidth()) {
        notifications.forEach { notification ->
            key(notification.eid) {
                // Starts false so that AnimatedVisibility has a change from hidden to visible to
                // animate.
                val appeared = remember { mutableStateOf(false) }
                // The flag is remembered outside this branch. Hiding and re-showing popups
                // therefore keeps it true, and the card reappears without replaying its enter
                // animation.
                if (state.popupsFloating) {
                    // A Unit key runs this once each time the card enters composition.
                    LaunchedEffect(Unit) {
                        appeared.value = true
                    }
                    // Runs when popupsFloating turns false or the notification leaves the list, so
                    // the state holds no bounds for cards that are not shown.
                    DisposableEffect(notification.eid) {
                        onDispose {
                            state.removeCardBounds(notification.eid)
                        }
                    }
                    AnimatedVisibility(
                        visible = appeared.value,
                        enter = NotificationEnterTransition,
                        exit = ExitTransition.None,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned { coords ->
                                val top = coords.positionInRoot().y.roundToInt()
                                // Sends top and bottom in root pixels. For example, y 120.6 with
                                // height 80 gives 121 and 201. It runs again whenever layout
                                // repositions the card.
                                state.updateCardBounds(
                                    notification.eid,
                                    top,
                                    top + coords.size.height
                                )
                            },
                    ) {
                        NotificationMessage(notification, NotificationsPlacement.OverContent)
                    }
                }
            }
        }
    }
}
