package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material.Text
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
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Represents a "more" icon opening a menu, meant to be used as part of a card.
 */
@Composable
fun CardMenu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    /**
     * The tooltip that will be displayed when hovering it.
     *
     * If `null`, the tooltip will not be displayed.
     */
    tooltip: LocalizableString? = null,
    /**
     * The content to be exposed to the accessibility tool to let the user know its purpose.
     * Provide `null` to make the content not accessible.
     */
    accessibleContent: LocalizableString? = tooltip,
    /**
     * If `true`, this component will be colored to look active.
     * If `false`, this component will be colored to look disabled.
     */
    enabled: Boolean = true,
    /**
     * function called when menu is open.
     */
    onOpen: () -> Unit = {},
    /**
     * function called when menu is closed.
     */
    onClose: () -> Unit = {}
) {
    // Captured once so the tooltip and the accessible text are localized with the same I18n.
    val i18n = LocalI18n.current

    // Remembered across recompositions and passed to Menu as isExpanded, so the same state drives
    // the menu and is read below to hide the tooltip and highlight the icon while the menu is
    // open.
    val isDropdownOpen = kotlin.run { remember { mutableStateOf(false) } }.also { isDropdownOpen ->

        Menu(
            items = items,
            modifier = modifier,
            onOpen = onOpen,
            onClose = onClose,
            enabled = enabled,
            isExpanded = isDropdownOpen
        ) {
            // No tooltip when disabled, when none is given, or while the menu is open, so it never
            // covers the open menu.
            val tooltipContent: (@Composable () -> Unit)? = if (!enabled || tooltip == null || isDropdownOpen.value) null else {
                { Text(localize(tooltip, i18n)) }
            }

            TooltipArea(
                tooltip = tooltipContent,
                content = {
                    val interactionSource = remember { MutableInteractionSource() }
                    val isHovered by interactionSource.collectIsHoveredAsState()

                    val color = when {
                        // Disabled is checked first, so a disabled icon keeps the tertiary color
                        // even when hovered or open.
                        !enabled -> CrystalPalette.General.tertiaryIcon
                        // The open state keeps the icon highlighted while its menu is shown, even
                        // after the pointer leaves.
                        isHovered || isDropdownOpen.value -> CrystalPalette.General.primaryIcon
                        else -> CrystalPalette.General.secondaryIcon
                    }.current

                    val text = accessibleContent?.let { localize(it, i18n) }

                    Icon(
                        image = GenericImageKeys.more,
                        contentDescription = text,
                        modifier = Modifier
                            .hoverable(interactionSource)
                            .semantics { text?.let { this.text = AnnotatedString(it) } },
                        size = CardActionDefaults.size,
                        containerSize = CardActionDefaults.containerSize,
                        tint = color
                    )
                }
            )
        }
    }
}

@Composable
fun rememberCardMenu(items: List<MenuItem>): CardMenuScope {
    // The scope is created once for this call site; items are reassigned on every recomposition so
    // it always holds the latest list.
    return remember { CardMenuScope() }
        .also { it.items = items }
}
