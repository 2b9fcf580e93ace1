@file:OptIn(ExperimentalFoundationApi::class)

package org.jetbrains.crystal

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.LocalTooltipStyle as localTooltipStyle

private val DefaultTooltipMaxWidth = 330.dp

/**
 * Default tooltip placement: near the cursor, slightly below it.
 */
val DefaultTooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(
    offset = DpOffset(0.unit, 2.unit)
)

/**
 * Tooltip with rich format.
 *
 * It wraps its content with style and padding and restricts its width.
 */
@Composable
fun RichTooltip(
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit
) {
    val style = localTooltipStyle.current
    WithContentColor(
        style.contentColor,
        LocalTextStyle provides textStyle
    ) {
        // One shape is shared by shadow, background and border so that their rounded corners line
        // up.
        val shape = RoundedCornerShape(style.cornerRadius)
        // Padding comes before requiredWidthIn, so maxWidth caps only the content and the box
        // grows by the horizontal padding on top of it. With no borderColor, the border is drawn
        // in the background color and blends in.
        val boxModifier = Modifier
            .shadow(0.5.unit, shape)
            .background(style.backgroundColor.current, shape)
            .border(1.dp, style.borderColor?.current ?: style.backgroundColor.current, shape)
            .padding(style.paddingValues)
            .requiredWidthIn(max = maxWidth)
        Box(boxModifier, contentAlignment = Alignment.TopStart, content = { content() })
    }
}

/**
 * Tooltip with plain text.
 */
@Composable
fun Tooltip(
    text: String,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1
) {
    RichTooltip(maxWidth = maxWidth, textStyle = textStyle) {
        // Text takes its color and style from the locals that RichTooltip provides.
        Text(text)
    }
}

/**
 * Wrap component in [TooltipArea].
 * @param text tooltip text.
 * If text is null then content is not wrapped to [TooltipArea].
 * @param maxWidth max width of tooltip.
 * @param tooltipPlacement tooltip position relative to anchor point.
 * [DefaultTooltipPlacement] use as default.
 * @param textStyle style of tooltip text.
 * @param content content which is wrapped to [TooltipArea].
 */
@Composable
fun TooltipArea(
    text: String?,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    tooltipPlacement: TooltipPlacement = DefaultTooltipPlacement,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit
) {
    // With null text there is no TooltipArea and no test tag; content is composed as is.
    if (text == null) {
        content()
    } else {
        // The text doubles as the test tag, so two areas with equal text share a tag. The tooltip
        // is forced to high content alpha and does not inherit a dimmed alpha from around it.
        TooltipArea(
            tooltip = {
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                    Tooltip(text = text, maxWidth = maxWidth, textStyle = textStyle)
                }
            },
            modifier = Modifier
                .testTag(text),
            tooltipPlacement = tooltipPlacement,
            content = content
        )
    }
}
