/*
 * Renders the main menu anchor: a settings icon inside a tooltip, with a dot badge over its
 * top-end corner when a self-update is available. One accessible text, chosen from the update
 * state, serves as both the tooltip and the icon's description. The icon choice reads settings as
 * Compose state, so a change to the gateway flag swaps it.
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
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Settings as settings

@Composable
private fun MainMenuAnchorIcon(accessibleContent: String) {
    val settingsManager = LocalSettingsManager.current
    // collectAsState subscribes to the settings flow, so the icon recomposes when settings change.
    val settings by settingsManager.settings.collectAsState()

    // Gateway builds show their own settings icon
    Icon(
        if (settings.internal.gateway) Gateway.settings else Icon.settings,
        accessibleContent,
        iconSize = 2.25.unit,
        iconViewBoxSize = 3.unit
    )
}

@Composable
private fun MainMenuBadge(modifier: Modifier = Modifier) {
    // With no content, the Material Badge draws only a small dot.
    Badge(
        modifier = modifier,
        backgroundColor = MaterialTheme.colors.primary
    )
}

@Composable
private fun MainMenuAnchor(selfUpdates: SelfUpdateViewState) {
    val i18n = LocalI18n.current
    // The tooltip and icon share this text, so assistive tools hear the update notice too.
    val accessibleContent = if (selfUpdates.updateAvailable) {
        i18n.tr("Toolbox App menu. Update is available.")
    } else {
        i18n.tr("Toolbox App menu")
    }

    TooltipArea(accessibleContent) {
        if (selfUpdates.updateAvailable) {
            // Box is needed because Modifier.align only exists in BoxScope. The (-2, 2) offset
            // moves the badge 2dp left and 2dp down from the icon's top-end corner.
            Box {
                MainMenuAnchorIcon(accessibleContent)
                MainMenuBadge(
                    modifier = Modifier.offset((-2).dp, 2.dp)
                        .align(Alignment.TopEnd)
                        .testTag("updateBadge")
                )
            }
        } else {
            // With no update there is no badge to place, so the icon is not wrapped in a Box.
            MainMenuAnchorIcon(accessibleContent)
        }
    }
}
