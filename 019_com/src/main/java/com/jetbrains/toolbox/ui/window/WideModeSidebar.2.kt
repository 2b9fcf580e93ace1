/*
 * Builds one sidebar item row: an optional icon, then a label, wrapped in a tooltip whose text
 * depends on the sidebar mode read from LocalSidebarModeSpec. SidebarItemWithTooltip hands the
 * icon slot the fixed icon size, and the slot returns whether it drew something, which decides if
 * the label gets a leading gap. The label reports truncation through onOverflow into remembered
 * state, and a change in that state recomposes the item with the updated tooltip text.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

// ---------------------------------------------------------------------------
// Locals: mode spec + item text colour
// ---------------------------------------------------------------------------

internal val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Text color for text inside sidebar items.
 */
internal val LocalSidebarItemTextColor = compositionLocalOf<Color> { Color.Unspecified }

/**
 * Sizes are in the design system's unit, converted to Dp by the unit extension.
 */
private val SidebarItemIconSize = 2.unit
private val SidebarItemGap = 1.unit

// ---------------------------------------------------------------------------
// Icon slot
// ---------------------------------------------------------------------------

@Composable
private fun SidebarItemIcon(
  source: UiImage,
  size: Dp
) {
  Icon(
    source = source,
    size = size
  )
}

// ---------------------------------------------------------------------------
// Text slot
// ---------------------------------------------------------------------------

/**
 * Renders [text] in the sidebar item text color.
 *
 * [onOverflow] is invoked with whether the rendered text is visually truncated.
 */
@Composable
private fun SidebarItemText(
  text: String,
  modifier: Modifier = Modifier,
  onOverflow: (Boolean) -> Unit
) {
  // With the default Color.Unspecified, the text keeps its style's own colour instead of an
  // override.
  TextWithOverflow(
    text = text,
    modifier = modifier,
    color = LocalSidebarItemTextColor.current,
    onOverflow = onOverflow
  )
}

/**
 * The icon lambda receives SidebarItemIconSize and must return true only if it emitted content,
 * otherwise the label is not padded.
 */
@Composable
private fun SidebarItemWithTooltip(
  text: String,
  modifier: Modifier = Modifier,
  icon: @Composable (Dp) -> Boolean
) {
  val modeSpec = LocalSidebarModeSpec.current
  // Starts false, so in Full mode no tooltip text is set until the label first reports truncation.
  var textHasVisualOverflow by remember { mutableStateOf(false) }
  val mode = modeSpec.mode
  // Compact mode always shows the label as a tooltip; full mode only when it is truncated.
  val tooltipText = when (mode) {
    SidebarMode.Compact -> text
    SidebarMode.Full -> if (textHasVisualOverflow) text else null
    else -> null
  }

  SidebarItemTooltip(text = tooltipText) {
    Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Called inside the Row so whatever it emits sits before the label.
      val preceded = icon(SidebarItemIconSize)

      // Writing the overflow flag here feeds back into tooltipText on the next recomposition.
      SidebarItemText(
        text = text,
        modifier = if (preceded) Modifier.padding(start = SidebarItemGap) else Modifier,
        onOverflow = { textHasVisualOverflow = it }
      )
    }
  }
}
