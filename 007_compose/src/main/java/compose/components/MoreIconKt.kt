package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.TooltipArea

import jewel.Icon
import jewel.icons.icon.More as more
import org.jetbrains.crystal.geometry.unit

/**
 * The "more" icon inside a box of [BOX_SIZE], with a tooltip.
 *
 * @param tooltip the tooltip to show when hovering over the icon, also used as its content description.
 */
@Composable
fun MoreIcon(tooltip: String) {
  TooltipArea(tooltip) {
    Icon(
      jewel.icons.Icon.more,
      tooltip,
      2.unit,
      BOX_SIZE,
    )
  }
}

@Composable
fun MoreIconHoverIndication(): Indication =
  rememberRipple(bounded = false, radius = BOX_SIZE / 2)

private val BOX_SIZE = 3.unit
