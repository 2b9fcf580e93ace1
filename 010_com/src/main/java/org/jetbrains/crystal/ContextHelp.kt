/*
 * Shows a small icon that opens a help tooltip on hover, and puts such icons after a line of text.
 * The stateless ContextHelp overload shows a DropdownMenu from an expanded flag and open/dismiss
 * callbacks. The stateful overload keeps that flag itself and draws the icon as the anchor. Hover
 * timers are coroutine jobs shared by the anchor and the tooltip, so moving the pointer from icon
 * to popup cancels a pending close. TextWithContextHelp adds inline placeholders keyed "help" and
 * "lock" to the text, and each one renders the stateful overload.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.decorations.keyboardActions
import org.jetbrains.crystal.decorations.hoverable as crystalHoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ContextHelp as contextHelp
import org.jetbrains.crystal.icons.icon.Lock as lock

/**
 * Icon image size and the larger box drawn around it; TextWithContextHelp also reuses the image
 * size's number as the inline placeholder size.
 */
val ContextHelpImageSize = 2.unit
val ContextHelpSize = 3.unit

/**
 * Upper bound for the tooltip width, applied through requiredWidthIn on the popup.
 */
private val DefaultContextHelpTooltipMaxWidth = 308.dp

/**
 * Keeps the expanded flag locally and draws the icon as the anchor; no onClick is passed, so only
 * hover, outside dismissal, keyboard finish or the timers change the flag.
 */
@Composable
fun ContextHelp(
    contentDescription: String,
    icon: ImageVector = Icon.contextHelp,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = ContextHelpSize,
    tint: Color = SECONDARY_TEXT_COLOR.current,
    helpContent: @Composable () -> Unit,
) {
    // Held per call site; it resets to closed when this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }

    ContextHelp(
        expanded = expanded,
        onOpenRequest = { expanded = true },
        onDismissRequest = { expanded = false },
        tooltip = helpContent,
        modifier = modifier,
    ) {
        Icon(icon, contentDescription, imageSize, size, tint = tint)
    }
}

/**
 * Caller owns expanded; onOpenRequest can be called again while already open (each tooltip hover
 * enter calls it), so it must tolerate repeats.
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
    textStyle: TextStyle = MaterialTheme.typography.body2,
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept in remembered state so the anchor's and the tooltip's hover handlers can each cancel a
    // timer the other one started.
    var openingJob by remember { mutableStateOf<Job?>(null) }
    var closingJob by remember { mutableStateOf<Job?>(null) }

    // Hovering the anchor opens the tooltip after a short delay; leaving it closes the tooltip later.
    val hoverableModifier = Modifier.crystalHoverable(
        onEnter = {
            closingJob?.cancel()
            openingJob?.cancel()
            openingJob = scope.launch { delayOnOpenRequest(onOpenRequest) }
        },
        onExit = {
            openingJob?.cancel()
            closingJob = scope.launch { delayOnAnchorExitRequest(onDismissRequest) }
        },
    )

    // Without onClick the anchor reacts only to hover; with it, a click cancels both pending
    // timers first, so a late open or close cannot override what onClick does.
    val anchorModifier = if (onClick == null) hoverableModifier else {
        val interactionSource = remember { MutableInteractionSource() }
        hoverableModifier
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = rememberRipple(bounded = false, radius = 1.5.unit),
                onClick = {
                    closingJob?.cancel()
                    openingJob?.cancel()
                    onClick()
                },
                role = Role.Button,
            )
    }

    // The DropdownMenu is placed relative to this Box, and the default offset shifts it half a
    // unit down from the top-left corner.
    Box(modifier = anchorModifier, contentAlignment = Alignment.TopStart) {
        val style = LocalTooltipStyle.current
        val shape = RoundedCornerShape(style.cornerRadius)

        // Tooltip content gets the tooltip style's colour at full alpha and the given text style,
        // not the values around the anchor.
        CompositionLocalProvider(
            LocalContentAlpha provides ContentAlpha.high,
            LocalContentColor provides style.contentColor.current,
            LocalElevationOverlay provides DropdownElevationOverlay,
            LocalTextStyle provides textStyle,
        ) {
            // With no border colour set, the 1 dp border uses the background colour and does not
            // stand out.
            val borderColor = style.borderColor?.current ?: style.backgroundColor.current
            // The caller's modifier goes to the popup, not the anchor, so it styles the tooltip
            // box.
            DropdownMenu(
                expanded,
                onDismissRequest = onDismissRequest,
                modifier
                    .background(style.backgroundColor.current, shape)
                    .border(1.dp, borderColor, shape)
                    .padding(horizontal = 1.unit)
                    .requiredWidthIn(max = maxWidth)
                    .keyboardActions(
                        onFinish = onDismissRequest
                    ),
                offset = offset
            ) {
                // Entering the tooltip cancels the anchor's 3 s close and reopens; leaving it
                // closes after 400 ms. Example: leave icon at 0 ms, enter tooltip at 200 ms (close
                // cancelled), leave tooltip at 1000 ms, tooltip closes at 1400 ms.
                Column(
                    modifier = Modifier
                        .crystalHoverable(
                            onEnter = {
                                closingJob?.cancel()
                                onOpenRequest()
                            },
                            onExit = {
                                closingJob = scope.launch { delayOnTooltipExitRequest(onDismissRequest) }
                            }
                        )
                ) {
                    tooltip()
                }
            }
        }

        anchor()
    }
}

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String? = null,
    lockIconDescription: String? = null,
    modifier: Modifier = Modifier,
    helpContent: @Composable (() -> Unit)? = null,
    lockContent: @Composable (() -> Unit)? = null,
) {
    // The map is rebuilt only when a content lambda or an icon description changes. It holds an
    // entry only for content that is non-null.
    val inlineContent = remember(helpContent, lockContent, helpIconDescription, lockIconDescription) {
        // The Dp number is reused as sp, so the placeholder follows the font scale while the icon
        // itself is sized in Dp.
        val spSize = ContextHelpImageSize.value.sp
        buildMap {
            if (helpContent != null) {
                val placeholder = Placeholder(spSize, spSize, PlaceholderVerticalAlign.TextCenter)
                // This key must match the appendInlineContent("help") call below, or the
                // placeholder renders empty.
                put("help", InlineTextContent(placeholder) {

                    // A missing description becomes an empty string.
                    val contentDescription = helpIconDescription ?: ""

                    ContextHelp(
                        contentDescription = contentDescription,
                        icon = Icon.contextHelp,
                        size = ContextHelpSize,
                        helpContent = helpContent
                    )
                })
            }

            if (lockContent != null) {
                val placeholder = Placeholder(spSize, spSize, PlaceholderVerticalAlign.TextCenter)
                put("lock", InlineTextContent(placeholder) {
                    ContextHelp(
                        contentDescription = lockIconDescription ?: "",
                        icon = Icon.lock,
                        size = ContextHelpSize,
                        helpContent = lockContent
                    )
                })
            }
        }
    }

    // Two spaces between the text and each icon.
    val iconsPadding = "  "
    val annotatedString = AnnotatedString.Builder().apply {
        append(text)

        // These conditions mirror the map, so every appended key has an entry. With both contents
        // set the result is text, two spaces, help icon, two spaces, lock icon.
        if (helpContent != null) {
            append(iconsPadding)
            appendInlineContent("help")
        }

        if (lockContent != null) {
            append(iconsPadding)
            appendInlineContent("lock")
        }
    }.toAnnotatedString()

    Text(
        text = annotatedString,
        modifier = modifier,
        inlineContent = inlineContent
    )
}

/**
 * Opens 400 ms after the pointer enters the anchor, unless onEnter, onExit or a click cancels the
 * job first.
 */
private suspend fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    delay(400.milliseconds)
    onOpenRequest()
}

/**
 * Gives the pointer 3 s to reach the tooltip, whose enter handler cancels this job.
 */
private suspend fun delayOnAnchorExitRequest(onDismissRequest: () -> Unit) {
    delay(3000.milliseconds)
    onDismissRequest()
}

/**
 * Shorter than the anchor delay; entering the anchor or the tooltip again cancels it.
 */
private suspend fun delayOnTooltipExitRequest(onDismissRequest: () -> Unit) {
    delay(400.milliseconds)
    onDismissRequest()
}
