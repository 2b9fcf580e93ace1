/*
 * Draws a small rounded badge showing a remote connection's status. The composable asks badge for
 * a StatusBadge holding a background color, a tint and a glyph kind. It then clips and fills a box
 * with that background and draws the matching glyph inside it. Colors are resolved through current
 * while composing, so light and dark themes get different values.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.gateway.widget.WidgetConnectionStatus
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Shared by the connecting, offline and custom badges, so changing it recolors all three.
 */
private val NeutralBadgeBackground = ThemeColor(
  light = CrystalPalette.Grays.black6,
  dark = CrystalPalette.Grays.white7,
)
/**
 * A 10dp glyph plus 4dp padding on each side makes an 18dp box, and an 11dp radius exceeds half of
 * that, so the badge renders as a circle unless the caller's modifier sets another size.
 */
private val BadgeShape = RoundedCornerShape(11.dp)
private val BadgePadding = 4.dp
private val BadgeGlyphSize = 10.dp

/**
 * Round status badge: a tinted glyph on a colored background chosen from the connection status.
 */
@Composable
fun WidgetConnectionStatusIcon(status: WidgetConnectionStatus, modifier: Modifier = Modifier) {
  val badge = badge(status)
  // Clip comes before background so the fill follows the rounded shape rather than the square
  // bounds.
  Box(
    modifier = modifier
      .clip(BadgeShape)
      .background(badge.background.current)
      .padding(BadgePadding),
    contentAlignment = Alignment.Center,
  ) {
    val tint = badge.tint.current
    when (badge.glyph) {
      BadgeGlyph.Active -> Icon(key = GenericImageKeys.connectionActive, size = BadgeGlyphSize, tint = tint)
      BadgeGlyph.Error -> Icon(key = GenericImageKeys.error, size = BadgeGlyphSize, tint = tint)
      // With no progress value the spinner is indeterminate, so transitional states animate
      // instead of showing a static image.
      BadgeGlyph.Loading -> CircularProgressIndicator(
        modifier = Modifier.size(BadgeGlyphSize),
        color = tint,
        strokeWidth = 1.dp,
      )
      BadgeGlyph.Hibernated -> Icon(key = GenericImageKeys.connectionHibernated, size = BadgeGlyphSize, tint = tint)
      BadgeGlyph.Offline -> Icon(key = GenericImageKeys.offline, size = BadgeGlyphSize, tint = tint)
    }
  }
}

/**
 * The when has no else branch, so Kotlin requires every status to be covered; several statuses
 * share one badge, e.g. Stopped draws the same purple badge as Hibernated.
 */
private fun badge(status: WidgetConnectionStatus): StatusBadge = when (status) {
  WidgetConnectionStatus.Active -> StatusBadge(
    background = CrystalPalette.Statuses.greenBackground,
    tint = CrystalPalette.Statuses.greenText,
    glyph = BadgeGlyph.Active,
  )
  // Deleting shows the connecting spinner, while Deleted falls into the red error group below.
  WidgetConnectionStatus.Connecting, WidgetConnectionStatus.Deleting -> StatusBadge(
    background = NeutralBadgeBackground,
    tint = CrystalPalette.General.secondaryText,
    glyph = BadgeGlyph.Loading,
  )
  WidgetConnectionStatus.Hibernating, WidgetConnectionStatus.Hibernated, WidgetConnectionStatus.Stopped -> StatusBadge(
    background = CrystalPalette.Statuses.purpleBackground,
    tint = CrystalPalette.Statuses.purpleText,
    glyph = BadgeGlyph.Hibernated,
  )
  WidgetConnectionStatus.Error, WidgetConnectionStatus.Unhealthy, WidgetConnectionStatus.Deleted -> StatusBadge(
    background = CrystalPalette.Statuses.redBackground,
    tint = CrystalPalette.Statuses.redText,
    glyph = BadgeGlyph.Error,
  )
  WidgetConnectionStatus.Unreachable, WidgetConnectionStatus.NoAgent -> StatusBadge(
    background = NeutralBadgeBackground,
    tint = CrystalPalette.General.secondaryText,
    glyph = BadgeGlyph.Offline,
  )
  // Custom shows the active glyph in neutral colors.
  WidgetConnectionStatus.Custom -> StatusBadge(
    background = NeutralBadgeBackground,
    tint = CrystalPalette.General.secondaryText,
    glyph = BadgeGlyph.Active,
  )
}
