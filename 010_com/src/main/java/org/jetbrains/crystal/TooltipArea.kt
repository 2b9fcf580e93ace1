/*
 * Draws themed tooltips and wraps Compose's desktop TooltipArea so hovering content shows a text
 * tooltip. RichTooltip reads LocalTooltipStyle, provides its content color and the text style,
 * then draws a shadowed, rounded, bordered and padded box. Tooltip puts plain Text in that box,
 * and TooltipArea passes it as the tooltip lambda.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.geometry.unit

/**
 * Default cap on the tooltip's content width, applied by requiredWidthIn below.
 */
private val DefaultTooltipMaxWidth: Dp = 330.dp

/**
 * Anchors the tooltip at the cursor, shifted 0 units across and 2 units down.
 */
val DefaultTooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(DpOffset(0.unit, 2.unit))

@Composable
fun RichTooltip(
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit
) {
    val tooltipStyle = LocalTooltipStyle.current
    CompositionLocalProvider(
        LocalContentColor provides tooltipStyle.contentColor.current,
        LocalTextStyle provides textStyle
    ) {
        val tooltipShape = RoundedCornerShape(tooltipStyle.cornerRadius)
        Box(
            modifier = Modifier
                .shadow(elevation = 0.5.unit, shape = tooltipShape)
                .background(tooltipStyle.backgroundColor.current, tooltipShape)
                .border(width = 1.dp, color = tooltipStyle.borderColor?.current ?: tooltipStyle.backgroundColor.current, shape = tooltipShape)
                .padding(tooltipStyle.paddingValues)
                .requiredWidthIn(maxWidth = maxWidth),
        ) {
            content()
        }
    }
}

@Composable
fun Tooltip(
    text: String,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1
) = RichTooltip(maxWidth, textStyle) {
    Text(text)
}

@Composable
fun TooltipArea(
    text: String,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    tooltipPlacement: TooltipPlacement = DefaultTooltipPlacement,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit
) {
    // The named tooltip and modifier arguments resolve this call to Compose's TooltipArea, not to
    // this function.
    TooltipArea(
        tooltip = {
            CompositionLocalProvider(
                LocalContentAlpha provides ContentAlpha.high
            ) {
                Tooltip(text, maxWidth, textStyle)
            }
        },
        modifier = Modifier.testTag(text),
        tooltipPlacement = tooltipPlacement,
        content = content
    )
}
