/*
 * Shows one line of text and offers a tooltip only when that text does not fit. The overload
 * taking a tooltip string wraps it in a plain Text and passes it to the overload taking tooltip
 * content. That overload keeps an overflow flag in remembered state and hands the tooltip to
 * TooltipArea only while the flag is true. The single-line overload sets the flag from each text
 * layout result, so a layout change reaches the tooltip through a state write and recomposition.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * A single-line Text that reports through [onOverflow] whether it has a visual overflow
 */
@Composable
fun TextWithOverflow(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  overflow: TextOverflow = TextOverflow.Ellipsis,
  style: TextStyle = LocalTextStyle.current,
  onOverflow: (Boolean) -> Unit = {}
) {
  // Remembering with onOverflow as key keeps the same callback across recompositions; a different
  // onOverflow yields a new one.
  val onTextLayout = remember(onOverflow) {
    { result: TextLayoutResult ->
      onOverflow(result.hasVisualOverflow)
    }
  }

  // With maxLines fixed at 1, hasVisualOverflow is true once the text is wider than the space
  // given and gets clipped or ellipsized.
  Text(
    text = text,
    modifier = modifier,
    color = color,
    maxLines = 1,
    onTextLayout = onTextLayout,
    overflow = overflow, style = style
  )
}

/**
 * A Text that can display [tooltipContent] when it has an overflow
 */
@Composable
fun TextWithOverflow(
  text: String,
  modifier: Modifier = Modifier,
  tooltipAnchorModifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  overflow: TextOverflow = TextOverflow.Ellipsis,
  style: TextStyle = LocalTextStyle.current,
  tooltipDelayMillis: Int = LocalTooltipStyle.current.delayMillis,
  tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
  tooltipContent: @Composable () -> Unit,
) {
  // Starts false, so no tooltip is offered until the first layout reports an overflow.
  var textHasOverflow by remember { mutableStateOf(false) }
  // A null tooltip is passed whenever the text fits.
  TooltipArea(
    tooltip = if (textHasOverflow) tooltipContent else null,
    modifier = tooltipAnchorModifier,
    delayMillis = tooltipDelayMillis,
    tooltipPlacement = tooltipPlacement,
  ) {
    // Each layout writes the flag, so resizing the text back into view removes the tooltip again.
    TextWithOverflow(
      text = text,
      modifier = modifier,
      color = color,
      overflow = overflow,
      style = style,
      onOverflow = { textHasOverflow = it }
    )
  }
}

/**
 * A Text that can display [tooltipText] when it has an overflow
 */
@Composable
fun TextWithOverflow(
  text: String,
  tooltipText: String,
  modifier: Modifier = Modifier,
  tooltipAnchorModifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  overflow: TextOverflow = TextOverflow.Ellipsis,
  style: TextStyle = LocalTextStyle.current,
  tooltipDelayMillis: Int = LocalTooltipStyle.current.delayMillis,
  tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
) {
  // The tooltip string is shown in a Text with default styling, not the caller's style or color.
  TextWithOverflow(
    text = text,
    modifier = modifier,
    tooltipAnchorModifier = tooltipAnchorModifier,
    color = color,
    overflow = overflow,
    style = style,
    tooltipDelayMillis = tooltipDelayMillis,
    tooltipPlacement = tooltipPlacement,
    tooltipContent = { Text(text = tooltipText) })
}
