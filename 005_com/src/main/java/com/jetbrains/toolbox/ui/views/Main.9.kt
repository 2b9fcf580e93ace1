/*
 * Maps a self-update view state and an auth-warning flag to one badge, a badge size and a tooltip,
 * then draws the settings icon with them inside a fixed-size box. The badge and tooltip are picked
 * separately but from the same flags. The tooltip text also serves as the icon's accessible
 * description. Menu text gets an icon placed after it through a tag that is resolved at render
 * time.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.LargeIconContainerSize as largeIconContainerSize
import org.jetbrains.crystal.SmallIconSize as smallIconSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

// Compose helpers for the main menu: the menu anchor icon, the anchor with its
// update badge and tooltip, and a menu item whose text carries an inline icon.

internal val DefaultBadgeSize = largeIconContainerSize
private val ProgressBadgeSize = smallIconSize

@Composable
internal fun MainMenuAnchorIcon(accessibleContent: String) {
    Icon(
        image = GenericImageKeys.Settings, 
        contentDescription = accessibleContent)
}

@Composable
private fun MainMenuAnchor(
    selfUpdates: SelfUpdateViewState,
    overriddenAuthNotification: Boolean,
    displayTooltip: Boolean,
) {
    val i18n = LocalI18n.current
    // The first matching case wins, so the auth warning outranks a running update, which outranks
    // an available one; with both the override and a running update set, the badge is Warning.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        selfUpdates.updateRunning -> Badge.Progress
        selfUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }
    // Badge.None gets a zero size, so no badge space is reserved.
    val badgeSize = when (badge) {
        Badge.Progress -> ProgressBadgeSize
        Badge.Notification, Badge.Warning -> DefaultBadgeSize
        else -> 0.unit
    }
    // A downloaded update is checked before a running one, so its text wins when both flags are
    // set; a null tooltip turns the tooltip off.
    val tooltip = when {
        !displayTooltip -> null
        selfUpdates.updateDownloaded -> i18n.tr("Toolbox App menu. Update downloaded.")
        selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> {
            // collectAsState recomposes as progress changes; a fraction of 0.456 gives 45.6,
            // truncated to 45, and a missing value gives 0.
            val progressInPercents = ((selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f) * 100).toInt()
            i18n.tr(
                "Downloading update for Toolbox App\u2026 ({{progressInPercents}}%)",
                "progressInPercents" to progressInPercents.toString()
            )
        }
        selfUpdates.updateRunning -> i18n.tr("Downloading update for Toolbox App\u2026")
        selfUpdates.updateAvailable -> i18n.tr("Toolbox App menu. Update is available.")
        else -> i18n.tr("Toolbox App menu")
    }
    TooltipArea(tooltipText = tooltip) {
        Box(Modifier.size(largeIconContainerSize), Alignment.Center) {
            WithBadge(
                badge,
                size = badgeSize,
                alignment = BadgeAlignment.TopEnd,
                modifier = Modifier.testTag("updateBadge")
            ) {
                // With tooltips off, the content description falls back to an empty string.
                MainMenuAnchorIcon(tooltip ?: "")
            }
        }
    }
}

@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
    // The tag name in the appended markup must match the tagMap key, or the icon is not
    // substituted.
    TaggedText(
        text = text + "  [icon]item-icon[/icon]",
        modifier = modifier,
        tagMap = mapOf("item-icon" to { iconModifier -> icon(iconModifier) }),
    )
}
