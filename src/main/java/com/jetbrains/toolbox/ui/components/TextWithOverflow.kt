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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * A [Text] which displays a tooltip if the text has overflowed.
 *
 * @param text the text to be displayed
 * @param tooltipText the text shown in the tooltip
 * @param modifier the modifier to apply to this text's layout
 * @param tooltipAnchorModifier the modifier to apply only to the tooltip anchor
 * @param color the color of the text
 * @param overflow how visual overflow should be handled
 * @param style the style to be applied to this text
 * @param tooltipDelayMillis the tooltip delay in milliseconds
 * @param tooltipPlacement the placement of the tooltip relative to the anchor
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
  tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
  fontWeight: FontWeight? = null,
  maxLines: Int = 1,
) {
  // tooltipText is shown in a plain Text, so it can differ from the displayed text, for example a
  // full path behind a shortened label.
  TextWithOverflow(
    text = text,
    modifier = modifier,
    tooltipAnchorModifier = tooltipAnchorModifier,
    color = color,
    overflow = overflow,
    style = style,
    tooltipDelayMillis = tooltipDelayMillis,
    tooltipPlacement = tooltipPlacement,
    fontWeight = fontWeight,
    maxLines = maxLines,
    tooltipContent = { Text(tooltipText) },
  )
}

/**
 * A [Text] which displays a tooltip if the text has overflowed.
 *
 * @param text the text to be displayed
 * @param modifier the modifier to apply to this text's layout
 * @param tooltipAnchorModifier the modifier to apply only to the tooltip anchor
 * @param color the color of the text
 * @param overflow how visual overflow should be handled
 * @param style the style to be applied to this text
 * @param tooltipDelayMillis the tooltip delay in milliseconds
 * @param tooltipPlacement the placement of the tooltip relative to the anchor
 * @param tooltipContent the tooltip content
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
  tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
  fontWeight: FontWeight? = null,
  maxLines: Int = 1,
  tooltipContent: @Composable () -> Unit,
) {
  // Starts false, so no tooltip is offered before the first layout. After that it tracks the
  // latest layout, and writing it recomposes this area.
  var textHasOverflow by remember { mutableStateOf(false) }

  // The tooltip is null while the text fits, so tooltip content is supplied only once a layout has
  // reported overflow. Resizing the text back to fitting withdraws it again.
  TooltipArea(
    tooltip = if (textHasOverflow) tooltipContent else null,
    modifier = tooltipAnchorModifier,
    delayMillis = tooltipDelayMillis,
    tooltipPlacement = tooltipPlacement,
  ) {
    // The inner Text takes the layout modifier, while tooltipAnchorModifier went to TooltipArea,
    // so anchor sizing stays separate from text sizing.
    TextWithOverflow(
      text = text,
      modifier = modifier,
      color = color,
      overflow = overflow,
      style = style,
      fontWeight = fontWeight,
      maxLines = maxLines,
    ) { overflow ->
      textHasOverflow = overflow
    }
  }
}

/**
 * A single-line [Text] which reports whether its text has overflowed.
 *
 * @param text the text to be displayed
 * @param modifier the modifier to apply to this text's layout
 * @param color the color of the text
 * @param overflow how visual overflow should be handled
 * @param style the style to be applied to this text
 * @param onOverflow callback called with the overflow state after each text layout
 */
@Composable
fun TextWithOverflow(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  overflow: TextOverflow = TextOverflow.Ellipsis,
  style: TextStyle = LocalTextStyle.current,
  fontWeight: FontWeight? = null,
  maxLines: Int = 1,
  onOverflow: (Boolean) -> Unit = {},
) {
  // maxLines = 1 means overflow can only be horizontal truncation, so hasVisualOverflow is true
  // exactly when the single line is clipped or ellipsized.
  Text(
    text = text,
    modifier = modifier,
    color = color,
    overflow = overflow,
    fontWeight = fontWeight,
    maxLines = maxLines,
    onTextLayout = { textLayoutResult ->
      onOverflow(textLayoutResult.hasVisualOverflow)
    },
    style = style,
  )
}

/**
 * Up to [maxLine] lines, cut with an ellipsis; [tooltip] is offered only while the text is cut.
 */
@Composable
fun TextWithOverflow(
  text: String,
  modifier: Modifier = Modifier,
  maxLine: Int,
  textStyle: TextStyle = LocalTextStyle.current,
  tooltip: @Composable () -> Unit,
) {
  var textHasOverflow by remember { mutableStateOf(false) }
  TooltipArea(tooltip = if (textHasOverflow) tooltip else null) {
    Text(
      text = text,
      modifier = modifier,
      overflow = TextOverflow.Ellipsis,
      maxLines = maxLine,
      onTextLayout = { textHasOverflow = it.hasVisualOverflow },
      style = textStyle,
    )
  }
}
