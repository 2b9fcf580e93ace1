/*
 * Draws the main-menu anchor, a settings icon with a status badge, and works out the tooltip text
 * shown over it. Both the badge and the tooltip are derived from the same MainMenuMetadata flags.
 * Each picks the first matching case of its own `when`, and the two use different priority orders.
 * The anchor accepts a replacement icon, and withMainMenuAnchorTooltip wraps any content in a
 * tooltip.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun MainMenuAnchorIcon() {
    Icon(
        key = GenericImageKeys.Settings,
    )
}

@Composable
fun mainMenuAnchorTooltipText(
    menuMetadata: MainMenuMetadata,
    enabled: Boolean,
): String? {
    val i18n = LocalI18n.current
    // Destructuring is positional (componentN), so reordering the metadata's properties would
    // silently swap these flags; the second one is ignored here.
    val (appUpdates, _, browserLogin, isCheckingForUpdate) = menuMetadata
    // First match wins: a pending browser login hides every update message, and a disabled anchor
    // yields null text.
    return when {
        !enabled -> null
        browserLogin -> i18n.tr("Account and settings. Awaiting login in browser…")
        isCheckingForUpdate -> i18n.tr("Account and settings. Checking for updates…")
        appUpdates.updateDownloaded -> i18n.tr("Account and settings. Update downloaded.")
        appUpdates.updateRunning && appUpdates.downloadingProgress != null -> {
            // collectAsState subscribes only while this branch is taken, so progress is observed
            // just during a running download.
            val progressState = appUpdates.downloadingProgress?.collectAsState()
            val progress = progressState?.value?.toFloat() ?: 0f
            // Progress is scaled by 100 and truncated, e.g. 0.426 gives 42 and 0.999 gives 99; a
            // null value gives 0.
            val progressInPercents = (progress * 100).toInt()
            i18n.tr("Account and settings. Downloading update… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
        }
        appUpdates.updateRunning -> i18n.tr("Account and settings. Downloading update…")
        appUpdates.updateAvailable -> i18n.tr("Account and settings. Update is available.")
        else -> i18n.tr("Account and settings")
    }
}

@Composable
fun withMainMenuAnchorTooltip(
    menuMetadata: MainMenuMetadata,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    TooltipArea(
        tooltipText = mainMenuAnchorTooltipText(menuMetadata, enabled),
        modifier = modifier,
        composable = { content() },
    )
}

@Composable
fun MainMenuAnchor(
    menuMetadata: MainMenuMetadata,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit = { MainMenuAnchorIcon() },
) {
    val (appUpdates, overriddenAuthNotification, browserLogin, isCheckingForUpdate) = menuMetadata
    // Warning outranks progress, so an auth override during a download still shows Warning.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        appUpdates.updateRunning || browserLogin || isCheckingForUpdate -> Badge.Progress
        appUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        WithBadge(
            badge = badge,
            badgeSize = when (badge) {
                Badge.Progress -> ProgressBadgeSize
                Badge.Warning, Badge.Notification -> DefaultBadgeSize
                else -> 0.unit
            },
            alignment = if (badge == Badge.Progress) BadgeAlignment.BottomEnd else BadgeAlignment.TopEnd,
            modifier = Modifier.testTag(
                when (badge) {
                    Badge.Progress -> "BADGE_PROGRESS"
                    Badge.Warning -> "BADGE_WARNING"
                    Badge.Notification -> "BADGE_NOTIFICATION"
                    else -> "BADGE_NONE"
                },
            ),
            content = { icon() },
        )
    }
}

val ProfileImageSize = 4.unit
/**
 * Badge sizes chosen per badge kind in MainMenuAnchor.
 */
val DefaultBadgeSize = 0.75.unit
val ProgressBadgeSize = 1.unit
