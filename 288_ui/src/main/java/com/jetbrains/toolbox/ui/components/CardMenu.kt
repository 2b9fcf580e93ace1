/*
 * Draws a "more" icon that opens a dropdown of the given menu items, and offers a helper that
 * keeps one menu scope across recompositions. CardMenu holds a remembered expanded flag and passes
 * it to Menu, and its label lambda reads the same flag to hide the tooltip and choose the icon
 * tint while the menu is open.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette.General

/**
 * The accessible label defaults to the tooltip text, so callers that pass only a tooltip still
 * give the icon a spoken description.
 */
@Composable
fun CardMenu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    tooltip: LocalizableString? = null,
    accessibleContent: LocalizableString? = tooltip,
    enabled: Boolean = true,
    onOpen: (() -> Unit)? = { },
    onClose: (() -> Unit)? = { },
) {
    val i18n: I18n = LocalI18n.current
    // Remembered so the open or closed state survives recomposition; a plain mutableStateOf here
    // would reset to closed on every recompose.
    val expandedState = remember { mutableStateOf(false) }

    Menu(
        items = items,
        modifier = modifier,
        onOpen = onOpen,
        onClose = onClose,
        expanded = expandedState,
        enabled = enabled,
        label = {
            val tooltip = tooltip.takeIf { enabled && !expandedState.value }?.localize(i18n)
            TooltipArea(
                tooltip = tooltip,
            ) {
                // Remembered so hover tracking keeps the same source across recompositions and
                // isHovered is not lost.
                val interactionSource = remember { MutableInteractionSource() }
                val isHovered by interactionSource.collectIsHoveredAsState()
                // Disabled always wins, so a hovered disabled icon stays tertiary; an enabled icon
                // that is neither hovered nor open is secondary, and any hover or open menu gives
                // primary.
                val color = when {
                    !enabled -> General.tertiaryIcon
                    !isHovered && !expandedState.value -> General.secondaryIcon
                    else -> General.primaryIcon
                }
                val label = accessibleContent?.localize(i18n)
                Icon(
                    resource = GenericImageKeys.more,
                    accessibleContent = label,
                    size = CardActionDefaults.size,
                    containerSize = CardActionDefaults.containerSize,
                    tint = color.current,
                    modifier = Modifier
                        .hoverable(interactionSource)
                        .semantics(mergeDescendants = false) {
                            // The semantics text is set only when a label exists; with a null
                            // label the node gets no text.
                            label?.let { text = AnnotatedString(it) }
                        }
                )
            }
        },
    )
}

/**
 * The scope is created once, but setItems runs on every recomposition, so it always holds the
 * latest list.
 */
@Composable
fun rememberCardMenu(items: List<MenuItem>): CardMenuScope = remember { CardMenuScope() }.apply { setItems(items) }
