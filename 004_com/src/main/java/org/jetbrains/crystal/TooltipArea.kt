/*
 * Wraps the desktop Compose tooltip area with themed tooltips whose delay, placement, colours and
 * size come from LocalTooltipStyle. The three TooltipArea overloads are layered: the text overload
 * builds a Text tooltip and hands it to the content overload. That overload boxes the content in
 * RichTooltip and passes it to the base overload, which forwards to the desktop TooltipArea. When
 * the tooltip argument is null, each overload composes only its anchor, with no hover tracking.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.TooltipArea as DesktopTooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Draws the tooltip frame. It provides the style's content colour and the given text style to the
 * content, then centres the content in a shadowed, rounded, bordered box.
 */
@Composable
fun RichTooltip(
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit
) {
    val tooltipStyle = LocalTooltipStyle.current

    WithContentColor(tooltipStyle.contentColor, LocalTextStyle provides textStyle) {

        val shape = RoundedCornerShape(tooltipStyle.cornerRadius)

        // When the style has no border colour, the 1dp border uses the background colour and
        // blends into the fill. requiredSizeIn enforces the style's minimum height and maximum
        // width even against the parent's constraints, and the padding applied after it sits
        // inside those bounds.
        Box(
            modifier = Modifier
                .shadow(0.5.unit, shape)
                .background(tooltipStyle.backgroundColor.current, shape)
                .border(1.dp, tooltipStyle.borderColor?.current ?: tooltipStyle.backgroundColor.current, shape)
                .requiredSizeIn(minHeight = tooltipStyle.minHeight, maxWidth = tooltipStyle.maxWidth)
                .padding(tooltipStyle.paddingValues),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

@Composable
fun TooltipArea(
    tooltip: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    anchor: @Composable () -> Unit
) {
    if (tooltip == null) {
        anchor()
    } else {
        // Reading through updated state means the tooltip lambda calls the newest tooltip passed
        // in, even if the desktop area keeps an earlier lambda.
        val currentTooltip by rememberUpdatedState(tooltip)

        // Content alpha is forced to high inside the tooltip so its text is not dimmed by an alpha
        // set around the anchor.
        DesktopTooltipArea(
            tooltip = {
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                    currentTooltip()
                }
            },
            modifier = modifier,
            delayMillis = delayMillis,
            tooltipPlacement = tooltipPlacement,
            content = anchor
        )
    }
}

@Composable
fun TooltipArea(
    tooltipContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    textStyle: TextStyle = DefaultTooltipTextStyle,
    anchor: @Composable () -> Unit
) {
    if (tooltipContent == null) {
        anchor()
    } else {
        // Same latest-value capture as the base overload, applied before wrapping the content in
        // RichTooltip.
        val currentTooltip by rememberUpdatedState(tooltipContent)

        TooltipArea(
            tooltip = {
                RichTooltip(textStyle) {
                    currentTooltip()
                }
            },
            modifier = modifier,
            delayMillis = delayMillis,
            tooltipPlacement = tooltipPlacement,
            anchor = anchor
        )
    }
}

@Composable
fun TooltipArea(
    text: String?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit
) {
    if (text == null) {
        content()
    } else {
        // The tooltip text doubles as the test tag, so UI tests can find the anchor by the text it
        // shows.
        TooltipArea(
            tooltipContent = {
                Text(text)
            },
            modifier.testTag(text),
            delayMillis,
            tooltipPlacement,
            textStyle,
            content
        )
    }
}

/**
 * Read during composition, so it follows whatever MaterialTheme typography is current.
 */
val DefaultTooltipTextStyle: TextStyle
    @Composable
    get() = MaterialTheme.typography.body1
