/*
 * Chooses the main menu anchor badge at the given size: a warning badge when
 * overriddenAuthNotification is set, otherwise a notification badge.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.layout.Badge

@Composable
private fun MainMenuAnchorBadge(overriddenAuthNotification: Boolean, badgeSize : Dp) {
  if (overriddenAuthNotification) {
    Badge.Warning(badgeSize)
  } else {
    // Only this variant carries the test tag.
    Badge.Notification(badgeSize, Modifier.testTag("updateBadge"))
  }
}
