package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.LargeIconContainerSize
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.WithBadge

private val DefaultBadgeSize = 0.75.unit
private val ProgressBadgeSize = 1.unit

@Composable
fun withMainMenuAnchorTooltip(
  menuMetadata: MainMenuMetadata,
  enabled: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // The destructuring is positional, so reordering MainMenuMetadata's properties would silently
  // swap these values.
  val (appUpdates, _, browserLogin) = menuMetadata

  val i18n = LocalI18n.current
  // Branch order sets priority, and the first match wins. A pending browser login hides every
  // update state, and a downloaded update outranks one still running.
  val tooltip = when {
    !enabled -> null
    browserLogin -> i18n.tr("Account and settings. Awaiting login in browser…")
    appUpdates.updateDownloaded -> i18n.tr("Account and settings. Update downloaded.")
    appUpdates.updateRunning && appUpdates.downloadingProgress != null -> {
      // The progress is scaled by 100 and truncated, so 0.427 shows as 42. A null value counts as
      // 0.
      val progressInPercents =
        ((appUpdates.downloadingProgress?.collectAsState()
          ?.value ?: 0f) * 100).toInt()
      i18n.tr(
        "Account and settings. Downloading update… ({{progressInPercents}}%)",
        "progressInPercents" to progressInPercents.toString()
      )
    }
    appUpdates.updateRunning -> i18n.tr("Account and settings. Downloading update…")
    appUpdates.updateAvailable -> i18n.tr("Account and settings. Update is available.")
    else -> i18n.tr("Account and settings")
  }

  TooltipArea(tooltip, modifier) {
    content()
  }
}

@Composable
fun MainMenuAnchor(
  menuMetadata: MainMenuMetadata,
  modifier: Modifier = Modifier,
  icon: @Composable () -> Unit = { Bars24ActivitybarLogo() },
) {
  val (appUpdates, authNotificationAvailable, browserLogin) = menuMetadata

  // An auth warning outranks progress. Browser login shares the progress badge, which is drawn
  // larger than the others.
  val (badge, badgeSize, badgeTestTag) = when {
    authNotificationAvailable -> {
      Triple(Badge.Warning, DefaultBadgeSize, "BADGE_WARNING")
    }
    appUpdates.updateRunning || browserLogin -> {
      Triple(Badge.Progress, ProgressBadgeSize, "BADGE_PROGRESS")
    }
    appUpdates.updateAvailable -> {
      Triple(Badge.Notification, DefaultBadgeSize, "BADGE_NOTIFICATION")
    }
    else -> {
      Triple(Badge.None, 0.unit, "BADGE_NONE")
    }
  }

  Box(modifier.size(LargeIconContainerSize), contentAlignment = Alignment.Center) {
    // The test tag names the chosen badge so tests can check which state won.
    WithBadge(
      badge,
      size = badgeSize,
      alignment = BadgeAlignment.TopEnd,
      modifier = Modifier.testTag(badgeTestTag)
    ) {
      icon()
    }
  }
}
