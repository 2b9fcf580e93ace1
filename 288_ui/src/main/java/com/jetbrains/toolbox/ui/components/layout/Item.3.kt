package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import kotlin.time.Duration
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor

/**
 * Sets how long clickedState stays true after a click.
 */
private val PREVENT_DOUBLE_CLICK_TIMEOUT: Duration = Duration.ZERO

val DefaultItemContentPadding = PaddingValues(
    0.0.unit
)

@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    iconTextGap: Dp = 1.5.unit,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    var clickedState by rememberResettableState(
        false, PREVENT_DOUBLE_CLICK_TIMEOUT
    )

    // Without onClick there is no clickable, so nothing here sends hover or focus into
    // interactionSource, and preAction appears only if another source of that interaction does.
    val modifierWithOnClick = if (onClick != null) {
        modifier.cursor(
            PointerIcon.Hand
        ).clickable(
            interactionSource = interactionSource,
            indication = indication,
        ) {
            // Ignore repeated clicks until the clicked state resets
            if (!clickedState) {
                // The flag is set before onClick runs, so a second click arriving while the
                // handler runs is ignored, and the flag stays set even if onClick throws.
                clickedState = true
                onClick()
            }
        }
    } else {
        modifier
    }
    // preAction shows only while the item is focused or hovered; otherwise Item receives null and
    // draws no preAction.
    val preActionIfHovered = if (isFocused || isHovered) {
        preAction
    } else {
        null
    }
    Item(
        size = size,
        title = title,
        modifier = modifierWithOnClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        iconTextGap = iconTextGap,
        icon = icon,
        preAction = preActionIfHovered,
        action = action,
        description = description,
    )
}
