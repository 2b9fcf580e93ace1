/*
 * Builds a widget toolbar row from a weighted section strip, any caller-supplied trailing actions
 * and a main-menu anchor that shows the active account icon. Section lists, the active id and the
 * click callbacks pass straight through to SectionStrip. The menu reads its callbacks from a
 * composition local rather than from parameters. The anchor's icon colour follows a hover state
 * that it tracks itself.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.LocalMainMenuCallbacks
import com.jetbrains.toolbox.ui.components.MainMenu
import com.jetbrains.toolbox.ui.components.mainmenu.AccountAnchorIcon
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconColor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconHoverColor
import com.jetbrains.toolbox.ui.components.tabstrip.IconTabIconSize
import com.jetbrains.toolbox.ui.components.tabstrip.rememberTabIndication
import com.jetbrains.toolbox.ui.components.tabstrip.TabHeight
import com.jetbrains.toolbox.ui.components.tabstrip.TabRowGap
import com.jetbrains.toolbox.ui.widget.model.SectionId

import org.jetbrains.crystal.layout.SpacedRow

/**
 * Lays out the section strip, then any trailing actions, then the main menu, spaced by TabRowGap.
 */
@Composable
fun WidgetSectionsToolbar(
    orderedSections: List<SectionId>,
    hiddenSections: List<SectionId>,
    activeSectionId: SectionId?,
    modifier: Modifier = Modifier,
    onTabClick: (SectionId) -> Unit,
    onShowHiddenSection: (SectionId) -> Unit,
    trailingActions: @Composable () -> Unit = {},
) {
    SpacedRow(spacedBy = TabRowGap, modifier = modifier) {
        // weight(1f) gives the strip all width left over by the trailing actions and the menu, so
        // those keep their natural size at the row's end.
        SectionStrip(
            orderedSections = orderedSections,
            hiddenSections = hiddenSections,
            activeSectionId = activeSectionId,
            onTabClick = onTabClick,
            onShowHiddenSection = onShowHiddenSection,
            modifier = Modifier.weight(1f),
        )
        // The default is an empty lambda, so with no actions the menu sits right after the strip.
        trailingActions()
        WidgetMainMenu()
    }
}

/**
 * The modifier is applied to the anchor only, and the toolbar calls this with the default.
 */
@Composable
private fun WidgetMainMenu(
    modifier: Modifier = Modifier,
) {
    // The menu is shown only when callbacks are provided
    val callbacks = LocalMainMenuCallbacks.current ?: return
    MainMenu(
        menuCallbacks = callbacks,
        indication = rememberTabIndication(false),
    ) { metadata ->
        val source = remember { MutableInteractionSource() }
        // The source is remembered so hover state survives recomposition of the anchor content.
        val isHovered by source.collectIsHoveredAsState()
        val iconColor = if (isHovered) IconTabIconHoverColor.current else IconTabIconColor.current

        MainMenuAnchor(
            menuCallbacksMetadata = metadata,
            modifier = modifier.size(TabHeight).hoverable(interactionSource = source),
        ) {
            AccountAnchorIcon(
                activeAccount = callbacks.activeAccount,
                size = IconTabIconSize,
                iconColor = iconColor,
            )
        }
    }
}
