/*
 * Builds tooltips for Compose desktop: RichTooltip puts any content in a width-capped, rounded
 * Surface and supplies a text style, Tooltip fills it with plain text, and TooltipArea wraps
 * content so that this text tooltip appears on hover. Data flows one way, from TooltipArea's text
 * through Tooltip into RichTooltip. Only TooltipArea reads LocalTestingEnvironment, to pick the
 * placement.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.testing.LocalTestingEnvironment

private val DefaultTooltipMaxWidth = 330.dp

/**
 * Follows the cursor, shifted 0 horizontally and 2 `unit` vertically.
 */
val DefaultTooltipPlacement = TooltipPlacement.CursorPoint(
    offset = DpOffset(0.unit, 2.unit)
)

@Composable
fun RichTooltip(
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: (@Composable BoxScope.() -> Unit)
) {
    // Text reads its style from LocalTextStyle by default, so any Text in content picks up
    // textStyle without passing it along.
    CompositionLocalProvider(
        LocalTextStyle provides textStyle
    ) {
        Surface(
            shape = RoundedCornerShape(2.dp),
            elevation = 0.5.unit
        ) {
            // widthIn sets only a maximum, so short content stays narrow and long text wraps at
            // maxWidth.
            Box(
                modifier = Modifier.widthIn(max = maxWidth),
                content = content
            )
        }
    }
}

@Composable
fun Tooltip(
    text: String,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body1,
) {
    RichTooltip(
        maxWidth = maxWidth,
        textStyle = textStyle
    ) {
        Text(text)
    }
}

@Composable
fun TooltipArea(
    text: String,
    maxWidth: Dp = DefaultTooltipMaxWidth,
    tooltipPlacement: TooltipPlacement = DefaultTooltipPlacement,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit
) {
    // In a testing environment the tooltip is anchored to the component instead of the cursor
    val finalTooltipPlacement =
        if (LocalTestingEnvironment.current) {
            TooltipPlacement.ComponentRect()
        } else {
            tooltipPlacement
        }
    // The named `tooltip` argument makes this call the foundation TooltipArea, not a recursive
    // call to this function. The high ContentAlpha keeps tooltip text fully opaque whatever alpha
    // the surrounding content has.
    TooltipArea(
        tooltip = {
            CompositionLocalProvider(
                LocalContentAlpha provides ContentAlpha.high,
            ) {
                Tooltip(
                    text = text,
                    maxWidth = maxWidth,
                    textStyle = textStyle
                )
            }
        },
        tooltipPlacement = finalTooltipPlacement,
        content = content
    )
}
