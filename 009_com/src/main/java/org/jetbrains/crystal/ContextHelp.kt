/*
 * Shows a circled question-mark icon whose hover opens a dropdown hint, plus a variant that places
 * that icon inline after a text. The second ContextHelp overload does the work. Entering the
 * anchor starts a delayed open job, and leaving it starts a delayed dismiss job. Each hover event
 * cancels the pending job of the other kind. Hovering inside the popup also cancels a pending
 * close, so the pointer can move from the icon into the hint. The first overload keeps the
 * expanded flag itself, and TextWithContextHelp embeds that overload as inline text content.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ContextHelp

val ContextHelpImageSize = 2.unit

val ContextHelpSize = 3.unit

/**
 * A circled question mark info icon shown in tooltip style,
 * with a contextual hint shown on hover over the icon.
 */
@Composable
fun ContextHelp(
    contentDescription: String,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = Dp.Unspecified,
    tint: Color = SECONDARY_TEXT_COLOR.current,
    helpContent: @Composable () -> Unit,
) {
    // Remembered so the open state survives recomposition; the open and dismiss callbacks only
    // flip this flag.
    var expanded by remember { mutableStateOf(false) }
    ContextHelp(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        tooltip = helpContent,
        modifier = modifier
    ) {
        Icon(
            icon = Icon.ContextHelp,
            contentDescription = contentDescription,
            imageSize = imageSize,
            size = size,
            tint = tint,
        )
    }
}

private val DefaultContextHelpTooltipMaxWidth = 308.dp

/**
 * The context help tooltip for a given anchor.
 * Keyboard Esc key and outside area tap dismiss the pop-up, same as mouse exit from the anchor.
 */
@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.5.unit),
    maxWidth: Dp = DefaultContextHelpTooltipMaxWidth,
    tooltipStyle: TextStyle = MaterialTheme.typography.body2,
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    // Pending hover jobs are kept in remembered state so a later enter, exit or click can cancel
    // them; both stay null until the first hover.
    var openingJob: Job? by remember { mutableStateOf(null) }
    var closingJob: Job? by remember { mutableStateOf(null) }
    // Jobs launched here belong to the composition's scope, so they are cancelled when this
    // composable leaves the composition.
    val scope = rememberCoroutineScope()
    Box {
        // Example: the pointer enters at 0 ms and exits at 200 ms. The exit cancels the opening
        // job before its 400 ms delay ends, so the hint never opens, and the dismiss request fires
        // at about 600 ms.
        val hover = Modifier.hoverable(
            onEnter = {
                closingJob?.cancel()
                openingJob = scope.launch { delayOnOpenRequest(onOpenRequest) }
            },
            onExit = {
                openingJob?.cancel()
                closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
            }
        )
        // Without onClick the anchor only reacts to hover; with it the anchor also gets a hand
        // cursor, an unbounded ripple and the button role.
        val hoverModifier = if (onClick == null) {
            hover
        } else {
            hover.pointerHoverIcon(PointerIcon.Hand)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = rememberRipple(bounded = false, radius = 1.5.unit),
                    role = Role.Button,
                    onClick = {
                        closingJob?.cancel()
                        openingJob?.cancel()
                        onClick()
                    }
                )
        }
        Box(modifier = hoverModifier) {
            anchor()
        }
        // The caller's modifier styles the popup, not the anchor. Escape and a tap outside both go
        // straight to onDismissRequest, with no delay.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier
                .padding(horizontal = 1.unit)
                .widthIn(max = maxWidth)
                .keyboardActions(onEscape = onDismissRequest),
            offset = offset
        ) {
            // Entering the popup cancels the close started when the pointer left the anchor and
            // requests opening at once. Leaving the popup starts a new delayed dismiss.
            Box(
                modifier = Modifier
                    .hoverable(
                        onEnter = {
                            closingJob?.cancel()
                            onOpenRequest()
                        },
                        onExit = {
                            closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
                        }
                    )
            ) {
                // The hint content inherits this text style and full-alpha onSurface color unless
                // it overrides them.
                CompositionLocalProvider(
                    LocalTextStyle provides tooltipStyle,
                    LocalContentColor provides MaterialTheme.colors.onSurface,
                    LocalContentAlpha provides ContentAlpha.high,
                ) {
                    tooltip()
                }
            }
        }
    }
}

/**
 * Text with following [ContextHelp] icon
 * @see ContextHelp
 */
@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String,
    modifier: Modifier = Modifier,
    helpContent: @Composable () -> Unit,
) {
    // The map is rebuilt only when the description or the help lambda changes.
    val inlineContent = remember(helpIconDescription, helpContent) {
        // The Dp value's number is reused as sp, so the placeholder is square and scales with the
        // text's font size rather than with density alone.
        val size = ContextHelpImageSize.value.sp
        mutableStateMapOf(
            "help" to InlineTextContent(
                Placeholder(size, size, PlaceholderVerticalAlign.TextCenter),
                {
                    ContextHelp(
                        contentDescription = helpIconDescription,
                        size = ContextHelpSize,
                    ) {
                        helpContent()
                    }
                },
            ),
        )
    }
    val annotatedText = buildAnnotatedString {
        append(text)
        // Two spaces separate the text from the icon placeholder.
        append("  ")
        // This key must match the "help" key in inlineContent, or no icon is drawn.
        appendInlineContent("help")
    }
    Text(annotatedText, modifier = modifier, inlineContent = inlineContent)
}

/**
 * Delay applying of onOpenRequest to avoid quick jumping of a tooltip.
 */
private suspend fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    // If the job is cancelled during this delay, the callback is never called.
    delay(400.milliseconds)
    onOpenRequest()
}

/**
 * Delay applying of onDismissRequest to avoid quick jumping of a tooltip.
 */
private suspend fun delayOnDismissRequest(onDismissRequest: () -> Unit) {
    // Shares the 400 ms delay with opening, so a brief exit followed by re-entry within that time
    // keeps the hint open.
    delay(400.milliseconds)
    onDismissRequest()
}
