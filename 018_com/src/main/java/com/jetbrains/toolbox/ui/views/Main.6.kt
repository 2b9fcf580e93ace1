/*
 * Composables that build the Toolbox App main menu anchor, with a badge and a tooltip driven by
 * self-update state. MainMenuAnchor maps the update and auth flags to one badge kind, a badge size
 * and a localized tooltip. It then nests a tooltip area, a fixed-size centered box and a badge
 * container around the anchor content. MenuItemTextWithIcon places an icon after menu text through
 * an inline tag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.LargeIconContainerSize as largeIconContainerSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

val DefaultBadgeSize = 3.unit

private val ProgressBadgeSize = 8.unit

@Composable
fun MainMenuAnchorIcon(
    accessibleContent: String,
) =
    Icon(
        imageVector = Gateway.settings,
        contentDescription = accessibleContent,
    )

@Composable
private fun MainMenuAnchor(
    selfUpdates: SelfUpdateViewState,
    overriddenAuthNotification: Boolean,
    displayTooltip: Boolean,
) {
    val baseStringResolver = LocalI18n.current

    // Branch order sets priority: an auth warning beats a running update, which beats an available
    // one. For example, when running and available are both true, the badge is Progress.
    val badge =
        when {
            overriddenAuthNotification -> Badge.Warning
            selfUpdates.updateRunning -> Badge.Progress
            selfUpdates.updateAvailable -> Badge.Notification
            else -> Badge.None
        }

    // Progress gets the larger 8-unit badge, Warning and Notification share 3 units, and None gets
    // zero.
    val badgeSize =
        when (badge) {
            Badge.Progress -> ProgressBadgeSize
            Badge.Warning -> DefaultBadgeSize
            Badge.Notification -> DefaultBadgeSize
            else -> 0.unit
        }

    // The tooltip is null when tooltips are off. Downloaded is checked first, so it wins even
    // while updateRunning is still true.
    val tooltip =
        if (!displayTooltip) {
            null
        } else if (selfUpdates.updateDownloaded) {
            baseStringResolver.tr("Toolbox App menu. Update downloaded.")
        } else if (selfUpdates.updateRunning && selfUpdates.downloadingProgress != null) {
            // Collecting the progress as state makes the tooltip recompose as progress changes.
            // For example, 0.425 becomes 42 percent because toInt truncates.
            val progress = selfUpdates.downloadingProgress?.collectAsState()?.value?.toFloat() ?: 0f
            val progressInPercents = (progress * 100).toInt()
            baseStringResolver.tr(
                "Downloading update for Toolbox App… ({{progressInPercents}}%)",
                "progressInPercents" to progressInPercents.toString(),
            )
        } else if (selfUpdates.updateRunning) {
            baseStringResolver.tr("Downloading update for Toolbox App…")
        } else if (selfUpdates.updateAvailable) {
            baseStringResolver.tr("Toolbox App menu. Update is available.")
        } else {
            baseStringResolver.tr("Toolbox App menu")
        }

    TooltipArea(tooltip = tooltip) {
        Box(
            modifier = Modifier.size(largeIconContainerSize),
            contentAlignment = Alignment.Center,
        ) {
            WithBadge(
                badge = badge,
                badgeSize = badgeSize,
                alignment = BadgeAlignment.TopEnd,
                modifier = Modifier.testTag("updateBadge"),
            ) {
                MainMenuAnchorBadge(tooltip = tooltip)
            }
        }
    }
}

@Composable
private fun MenuItemTextWithIcon(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Modifier) -> Unit,
) {
    TaggedText(
        text = "$text  [icon]item-icon[/icon]",
        modifier,
        annotations = mapOf("item-icon" to icon),
    )
}
