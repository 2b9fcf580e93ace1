/*
 * Draws a menu anchor with a hover tooltip, plus a cursor-positioned context menu built from the
 * same items. The two menus are kept apart through the caller-owned contextExpandedState: setting
 * it true shows the context menu and disables the anchor menu, and dismissing the context menu
 * sets it false again. ItemMenu wraps the open and close callbacks together with one
 * tooltipEnabled flag, which both the triggers and the anchor's tooltip read. ItemMenuAnchor
 * renders the caller's anchor content, wrapping it in a tooltip area only when an interaction
 * source is supplied.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication

@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    anchorModifier: Modifier? = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorInteractionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (String, Color) -> Unit)? = null,
) {


    // Seeded from enabled only on first composition; remember has no key, so a later change to
    // enabled does not reset this flag.
    val tooltipEnabled = remember { mutableStateOf(enabled) }

    // Keyed on the callback, so the trigger lambdas are rebuilt only when onOpen or onClose
    // changes. Both triggers receive the same tooltipEnabled state.
    val openTrigger = remember(onOpen) { { handleOpen(onOpen, tooltipEnabled) } }
    val closeTrigger = remember(onClose) { { handleClose(onClose, tooltipEnabled) } }

    Box {

        // The anchor menu stays disabled while the context menu is expanded.
        Menu(
            items,
            anchorModifier = anchorModifier,
            onOpen = openTrigger,
            onClose = closeTrigger,
            enabled = enabled && !contextExpandedState.value,
            anchorInteractionSource = anchorInteractionSource,
            anchorIndication = anchorIndication,
            renderAnchor = { ItemMenuAnchor(enabled, tooltip, anchorInteractionSource, anchorContent, tooltipEnabled) }
        )


        // Shown only while enabled and the caller's flag are both true. For example, with enabled
        // = true and the flag true, this menu opens and the anchor Menu above receives enabled =
        // false.
        CursorDropdownMenu(
            enabled && contextExpandedState.value,
            remember(contextExpandedState) { { contextExpandedState.value = false } },
        ) {
            // Receives the same items and callbacks as the anchor menu, plus this dropdown's
            // scope.
            ItemMenuContextItems(items, anchorModifier, onOpen, onClose, contextExpandedState, this)
        }


    }


}

/**
 * With a null interaction source no tooltip is attached, and with null anchorContent nothing is
 * drawn.
 */
@Composable
private fun ItemMenuAnchor(
    enabled: Boolean,
    tooltip: String,
    anchorInteractionSource: MutableInteractionSource?,
    anchorContent: (@Composable (String, Color) -> Unit)?,
    tooltipEnabled: MutableState<Boolean>,
) {
    with(itemSanitized()) {
        if (anchorInteractionSource != null) {
            // The tooltip reacts to the anchor's own interaction source. It is placed at the
            // cursor, offset 8 dp across and 4 dp down, after a 500 ms delay, and is gated by the
            // shared tooltipEnabled flag.
            TooltipArea(
                remember { {} },
                tooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(8.dp, 4.dp)),
                interactionSource = anchorInteractionSource,
                contentInteractionSource = remember { MutableInteractionSource() },
                modifier = Modifier,
                tooltip = {
                    Box(
                        Modifier.shadow(2.dp, shape = RoundedCornerShape(2.dp)).background(
                            JUKADeclaredOptions.HARDCODED_BACKGROUND_COLOR, shape = RoundedCornerShape(2.dp)
                        )
                    ) {
                        Box(Modifier.padding(8.dp, 4.dp)) {
                            BasicText(
                                tooltip, style = JUKADeclaredOptions.defaultTextStyle.copy(
                                    fontSize = 14.sp, lineHeight = 14.sp
                                )
                            )
                        }
                    }
                },
                delayMillis = 500,
                tooltipEnabled = tooltipEnabled
            ) {
                // The anchor content receives the tooltip text and itemAccentColor.
                anchorContent?.invoke(
                    tooltip, itemAccentColor
                )
            }

        } else {
            anchorContent?.invoke(
                tooltip, itemAccentColor)
        }
    }
}
