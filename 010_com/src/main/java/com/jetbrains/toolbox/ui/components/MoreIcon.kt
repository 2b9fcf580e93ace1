/*
 * Draws the "more" icon, wrapped in a tooltip when one is given, and provides a matching unbounded
 * ripple for hover. The accessible text defaults to the tooltip, so one string can serve as both.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.More as more

/**
 * Shared by the icon and the ripple radius, so changing it resizes both together.
 */
val MORE_ICON_SIZE = 3.unit

@Composable
fun MoreIcon(
  tooltip: String? = null,
  accessibleContent: String? = tooltip,
) {
  // The semantics text is only attached when there is accessible content, so a null value leaves
  // the icon with no text for accessibility.
  val imageModifier = if (accessibleContent != null) {
    Modifier.semantics { text = AnnotatedString(accessibleContent) }
  } else Modifier

  // With no tooltip, contentDescription stays null and any description comes only from the
  // semantics modifier.
  if (tooltip == null) {
    Icon(
      icon = Icon.more,
      contentDescription = null,
      size = 2.unit,
      iconSize = MORE_ICON_SIZE,
      modifier = imageModifier,
    )
  } else {
    TooltipArea(tooltip = tooltip) {
      Icon(
        icon = Icon.more,
        contentDescription = tooltip,
        size = 2.unit,
        iconSize = MORE_ICON_SIZE,
        modifier = imageModifier,
      )
    }
  }
}

/**
 * A hover indication for "more" icons.
 **/
@Composable
fun MoreIconHoverIndication(): Indication {
  // The radius is half the icon size, 1.5 units for 3 units, so the ripple spans the icon.
  return rememberRipple(
    bounded = false,
    radius = MORE_ICON_SIZE / 2,
  )
}
