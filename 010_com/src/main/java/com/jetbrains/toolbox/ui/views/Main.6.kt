/*
 * Draws the main menu anchor, an icon wrapped in a tooltip, with a badge on top when a self-update
 * is available. MainMenuAnchor picks one translated label from the update state and uses it for
 * both the tooltip and the icon's accessible content. MainMenuAnchorIcon reads the settings state
 * to choose the icon, so it redraws when settings change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material.Badge
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Settings as settings

/**
 * Badge with no content, using the theme's primary color as its background.
 */
@Composable
internal fun MainMenuBadge(modifier: Modifier = Modifier) {
    Badge(
        modifier,
        MaterialTheme.colors.primary
    )
}

@Composable
private fun MainMenuAnchor(selfUpdates: SelfUpdateViewState) {
    val i18n = LocalI18n.current
    // The label changes with the update state, so screen readers hear about the update that the
    // badge shows.
    val accessibleName = if (selfUpdates.updateAvailable) {
        i18n.tr("Toolbox App menu. Update is available.")
    } else {
        i18n.tr("Toolbox App menu")
    }

    TooltipArea(accessibleName) {
        if (selfUpdates.updateAvailable) {
            Box {
                MainMenuAnchorIcon(accessibleContent = accessibleName)

                // The offset moves the badge 2dp left and 2dp down from the Box's top-end corner;
                // the test tag lets UI tests find it.
                MainMenuBadge(
                    Modifier
                        .offset(x = (-2).dp, y = 2.dp)
                        .align(Alignment.TopEnd)
                        .testTag("updateBadge")
                )
            }
        } else {
            MainMenuAnchorIcon(accessibleContent = accessibleName)
        }
    }
}

@Composable
private fun MainMenuAnchorIcon(accessibleContent: String) {
    val settingsManager = LocalSettingsManager.current
    // collectAsState subscribes to the settings flow, so the icon changes when the gateway flag
    // changes.
    val settings by settingsManager.settings.collectAsState()
    // Gateway builds use their own settings icon
    val icon = if (settings.internal.gateway) Gateway.settings else Icon.settings
    Icon(
        icon,
        accessibleContent,
        2.25.unit,
        3.unit
    )
}
