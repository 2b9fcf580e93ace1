/*
 * Wraps screen content with a stack of floating notifications, shown either over the content's
 * bottom-right corner or in a strip beneath it. The public composable takes presentations from
 * NotificationPresentationEntity.Companion.all(), narrows them with selectFloatingPresentations
 * using notificationsLimit, and passes only their notification entities to a private column. The
 * column keys each entry by its eid and animates it in once, when it is first composed. In the
 * below-content layout, the whole strip also animates in and out as the list becomes non-empty or
 * empty.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationPresentationEntity
import com.jetbrains.toolbox.platform.notifications.selectFloatingPresentations
import com.jetbrains.toolbox.ui.notifications.NotificationMessage
import com.jetbrains.toolbox.ui.notifications.NotificationEnterTransition
import com.jetbrains.toolbox.ui.notifications.NotificationExitTransition

@Composable
fun NotificationOverlayContainer(
    notificationsPlacement: NotificationsPlacement,
    notificationsLimit: Int,
    content: @Composable () -> Unit
) {
    // This call is not remembered, so the selection runs again on every recomposition of this
    // function.
    val presentations = NotificationPresentationEntity.Companion.all()
        .selectFloatingPresentations(notificationsLimit)
        .map { it.notification }

    when (notificationsPlacement) {
        NotificationsPlacement.OverContent -> {
            // Box draws its children in order, so content comes first and the notifications column
            // is drawn on top of it, pinned to the bottom-end corner at a fixed 380 dp width.
            Box(modifier = Modifier.fillMaxSize()) {
                content()
                NotificationsColumn(
                    notificationsPlacement = notificationsPlacement,
                    notifications = presentations,
                    modifier = Modifier
                        .width(380.dp)
                        .align(Alignment.BottomEnd)
                        .padding(1.unit)
                )
            }
        }

        NotificationsPlacement.BelowContent -> {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives content all the height left once the notification strip is
                // measured, so the strip pushes content up rather than covering it.
                Box(modifier = Modifier.weight(1f)) {
                    content()
                }

                // When the list is empty the strip leaves the layout, so its bottom padding takes
                // no space.
                AnimatedVisibility(
                    visible = presentations.isNotEmpty(),
                    enter = NotificationEnterTransition,
                    exit = NotificationExitTransition
                ) {
                    NotificationsColumn(
                        notificationsPlacement = notificationsPlacement,
                        notifications = presentations,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 1.unit, top = 0.unit, end = 1.unit, bottom = 1.unit)
                    )
                }
            }
        }
    }
}

@Composable
private fun NotificationsColumn(
    notificationsPlacement: NotificationsPlacement,
    notifications: List<NotificationEntity>,
    modifier: Modifier = Modifier
) {
    // Overlay notifications line up with the right edge of their corner, while the full-width
    // strip centres them.
    val horizontalAlignment = when (notificationsPlacement) {
        NotificationsPlacement.BelowContent -> Alignment.CenterHorizontally
        NotificationsPlacement.OverContent -> Alignment.End
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(1.unit),
        horizontalAlignment = horizontalAlignment
    ) {
        notifications.forEach { notification ->
            key(notification.eid) {
                val isVisible = remember { mutableStateOf(false) }

                // Start hidden and flip to visible on first composition so the enter transition plays
                LaunchedEffect(Unit) {
                    isVisible.value = true
                }

                // isVisible is never set back to false, so an entry removed from the list leaves
                // the composition with its key instead of running NotificationExitTransition.
                AnimatedVisibility(
                    visible = isVisible.value,
                    enter = NotificationEnterTransition,
                    exit = NotificationExitTransition
                ) {
                    NotificationMessage(notification, notificationsPlacement)
                }
            }
        }
    }
}
