package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.notifications.NotificationMessage

import kotlin.math.roundToInt

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn

private val NotificationCenterPlaceholderPadding = PaddingValues(horizontal = 2.unit, vertical = 1.5.unit)

/**
 * Lists notification cards followed by a centered placeholder text. While popups are floating,
 * a card that also has a popup twin is rendered invisible (alpha 0).
 */
@Composable
fun WidgetNotificationCenter(
    notifications: List<NotificationEntity>,
    popupNotifications: List<NotificationEntity>,
    state: WidgetNotificationsState,
    viewportHeight: Dp,
    modifier: Modifier = Modifier,
) = Column(
    modifier
        .fillMaxWidth()
        .heightIn(min = viewportHeight)
        .onGloballyPositioned { coords -> state.updateCenterTop(coords.positionInRoot().y.roundToInt()) },
) {
    // Eids of the notifications that currently have a popup twin.
    val popupEids = popupNotifications.mapTo(mutableSetOf()) { it.eid }
    SpacedColumn(widgetNotificationsGap) {
        // Keying by eid moves each card's state and effects with its notification when the list
        // reorders, instead of matching them by position.
        notifications.forEach { notification ->
            key(notification.eid) {
                // The set makes this lookup constant-time per card.
                val hasPopupTwin = notification.eid in popupEids
                val hiddenByPopupTwin = hasPopupTwin && state.popupsFloating
                // Alpha 0 keeps the hidden card in layout, so its space stays reserved and its
                // slot bottom is still reported.
                NotificationMessage(
                    notification,
                    modifier = Modifier
                        .then(if (hiddenByPopupTwin) Modifier.alpha(0f) else Modifier)
                        .onGloballyPositioned { coords ->
                            val top = coords.positionInRoot().y.roundToInt()
                            // Root-relative pixels: a card at top 120 with height 80 gives bottom
                            // 200.
                            val bottom = top + coords.size.height
                            // Slot bottom used to place the popup twin.
                            if (hasPopupTwin) state.updatePopupSlotBottom(notification.eid, bottom)
                            // A hidden card doesn't record its bounds.
                            if (!hiddenByPopupTwin) state.updateCardBounds(notification.eid, top, bottom)
                        },
                )
                // Release the popup slot when a card with a popup twin leaves the composition.
                if (hasPopupTwin) {
                    // This effect also leaves the composition when the card stays but loses its
                    // popup twin, so the slot is retired then too.
                    DisposableEffect(notification.eid) {
                        onDispose { state.retirePopupSlotAfterGracePeriod(notification.eid) }
                    }
                }
                // Keyed on eid so the cleanup also runs when a card's id changes.
                DisposableEffect(notification.eid) {
                    onDispose { state.clearUnobservedForward(notification) }
                }
            }
        }
    }
    // Center the placeholder in the space left below the notifications.
    val i18n = LocalI18n.current
    // Both spacers split the leftover height equally: with 300 px free beside the text, 150 px sit
    // above it and 150 below.
    Spacer(Modifier.weight(1f))
    SecondaryText(
        text = if (notifications.isEmpty()) i18n.tr("No notifications")
        else i18n.tr("No older notifications"),
        modifier = Modifier.fillMaxWidth().padding(NotificationCenterPlaceholderPadding),
        textAlign = TextAlign.Center,
    )
    Spacer(Modifier.weight(1f))
}
