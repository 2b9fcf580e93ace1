package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea as DesktopTooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Default tooltip placement: near the cursor, slightly below it.
 */
val DefaultTooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(
    offset = DpOffset(0.unit, 2.unit)
)

/**
 * Composes [anchor] and displays [tooltip] in a popup relative to it.
 * When tooltip is null composes anchor without tooltip popup
 *
 * @param tooltip - composable to be shown in the tooltip popup
 * @param modifier - modifier of the tooltip area
 * @param delayMillis - amount of time that a user must hover over the tooltip anchor to show the tooltip
 * @param tooltipPlacement - defines the position of the tooltip relative to its "anchor content"
 * @param anchor - composable over which tooltip appears
 */
@Composable
fun TooltipArea(
    tooltip: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    anchor: @Composable () -> Unit
) {
    // A null tooltip skips hover tracking and the popup, but keeps a Box with the given modifier
    // so the anchor lays out the same way as with a tooltip.
    if (tooltip == null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            anchor()
        }
        return
    }

    // The popup's lambda is built once and reads this state, so a new `tooltip` passed on
    // recomposition shows up in an open popup without recreating the wrapper.
    val currentTooltip by rememberUpdatedState(tooltip)

    // The popup is forced to high content alpha so tooltip text is not dimmed by a lower alpha set
    // around the anchor, such as a disabled one.
    DesktopTooltipArea(
        tooltip = {
            CompositionLocalProvider(
                LocalContentAlpha provides ContentAlpha.high,
                content = { currentTooltip() },
            )
        },
        modifier = modifier,
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        content = anchor
    )
}

/**
 * When tooltip is null composes anchor without tooltip popup
 *
 * @param tooltipContent - composable to be shown in rich tooltip container
 * @param delayMillis - amount of time that a user must hover over the tooltip anchor to show the tooltip
 * @param tooltipPlacement - defines the position of the tooltip relative to its "anchor content"
 * @param anchor - composable over which tooltip appears
 */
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
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            anchor()
        }
        return
    }

    // Same as in the plain overload: the RichTooltip wrapper reads the latest `tooltipContent`
    // through this state.
    val currentValue by rememberUpdatedState(tooltipContent)

    TooltipArea(
        tooltip = { RichTooltip(textStyle = textStyle, content = { currentValue() }) },
        modifier = modifier,
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        anchor = anchor
    )
}

/**
 * When tooltip is null composes anchor without tooltip popup
 *
 * Shows [text] in a tooltip over [content]
 *
 * @param text - text to show in tooltip
 * @param modifier - modifier of the tooltip area
 * @param delayMillis - amount of time that a user must hover over the tooltip anchor to show the tooltip
 * @param tooltipPlacement - defines the position of the tooltip relative to its "anchor content"
 * @param content - composable over which tooltip appears
 */
@Composable
fun TooltipArea(
    text: String?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit,
) {
    if (text == null) {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            content()
        }
        return
    }

    // The test tag is the tooltip text itself, so tests can find the area by its text; two areas
    // with the same text get the same tag.
    TooltipArea(
        tooltipContent = { Text(text) },
        modifier = modifier.testTag(text),
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        textStyle = textStyle,
        anchor = content
    )
}

/**
 * Shows [tooltipText] in a tooltip over [composable]; a null text shows [composable] alone.
 */
@Composable
fun TooltipArea(
    tooltipText: String?,
    modifier: Modifier = Modifier,
    composable: @Composable () -> Unit,
) = TooltipArea(text = tooltipText, modifier = modifier, content = composable)

/**
 * Tooltip container styled by [LocalTooltipStyle].
 */
@Composable
fun RichTooltip(
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit
) {
    val tooltipStyle = LocalTooltipStyle.current
    WithContentColor(
        color = tooltipStyle.contentColor,
        LocalTextStyle provides textStyle
    ) {
        // One shape is shared by shadow, background and border so their outlines match.
        val tooltipShape = RoundedCornerShape(tooltipStyle.cornerRadius)

        Box(
            modifier = Modifier
                .shadow(.5.unit, shape = tooltipShape)
                .background(tooltipStyle.backgroundColor.current, tooltipShape)
                .border(
                    width = 1.dp,
                    color = tooltipStyle.borderColor?.current ?: tooltipStyle.backgroundColor.current,
                    shape = tooltipShape
                )
                .requiredSizeIn(
                    minHeight = tooltipStyle.minHeight,
                    maxWidth = tooltipStyle.maxWidth,
                )
                .padding(tooltipStyle.paddingValues),
            contentAlignment = Alignment.Center,
            content = { content() }
        )
    }
}

/** The tooltip container: [RichTooltip]. */
@Composable
fun TooltipSurface(content: @Composable () -> Unit) = RichTooltip(content = content)

/**
 * A tooltip's [text], followed by the label of [hotkey] when there is one.
 */
@Composable
fun TooltipText(text: String, hotkey: Hotkey? = null) = HorizontalZebra(spacing = 1.unit) {
    Text(text, Modifier.alignByBaseline().weight(1f, fill = false))
    if (hotkey != null) SecondaryText(Hotkey.format(hotkey), Modifier.alignByBaseline())
}

/**
 * Tooltip with plain text, at most [maxWidth] wide.
 */
@Composable
fun Tooltip(
    text: String,
    maxWidth: Dp = LocalTooltipStyle.current.maxWidth,
    textStyle: TextStyle = DefaultTooltipTextStyle
) {
    CompositionLocalProvider(LocalTooltipStyle provides LocalTooltipStyle.current.copy(maxWidth = maxWidth)) {
        RichTooltip(textStyle = textStyle) {
            // Text takes its color and style from the locals that RichTooltip provides.
            Text(text)
        }
    }
}

/**
 * The getter reads MaterialTheme, so it can only be used during composition, as in default
 * parameters.
 */
@get:Composable
val DefaultTooltipTextStyle: TextStyle
    get() = MaterialTheme.typography.body1
