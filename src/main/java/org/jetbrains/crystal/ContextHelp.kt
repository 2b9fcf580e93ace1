/*
 * Shows a help popup that opens after the pointer rests on a small anchor icon, and places such
 * icons inline after a line of text. The stateful ContextHelp overload keeps its own open flag and
 * delegates to the stateless overload. The stateless overload starts a delayed opening job on
 * hover and cancels it on exit or click. It renders a styled DropdownMenu whose visibility comes
 * only from its expanded parameter. The TextWithContextHelp variants build an annotated string
 * whose inline-content ids must match the keys of their inlineContent map, and each placeholder
 * renders one ContextHelp.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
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
import androidx.compose.ui.window.PopupProperties
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.rememberItemIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ContextHelp as contextHelp
import org.jetbrains.crystal.icons.icon.Lock as lock
import com.jetbrains.toolbox.platform.image.ImageKey
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.material.DropdownMenuItem

/**
 * The image is drawn at ContextHelpImageSize inside a container of ContextHelpSize, and
 * TextWithContextHelp sizes its placeholders from the image size alone.
 */
val ContextHelpImageSize = 2.unit
public val ContextHelpSize: Dp = 3.unit
/**
 * Upper bound on the popup width, applied through requiredWidthIn(max) after padding.
 */
private val DefaultContextHelpTooltipMaxWidth = 308.dp

/**
 * Stateful overload in which helpContent becomes the tooltip; no onClick is passed, so the anchor
 * only reacts to hover.
 */
@Composable
public fun ContextHelp(
    contentDescription: String,
    icon: ImageVector = Icon.contextHelp,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = ContextHelpSize,
    tint: Color = CrystalPalette.General.secondaryText.current,
    helpContent: @Composable () -> Unit
) {
    // The open flag belongs to this call site and survives recomposition, so callers never handle
    // expanded or the dismiss callbacks.
    var opened by remember { mutableStateOf(false) }

    ContextHelp(
        opened,
        { opened = true },
        { opened = false },
        helpContent,
        modifier,
        anchor = { Icon(icon, contentDescription = contentDescription, size = imageSize, tint = tint, containerSize = size) },
    )
}

/**
 * Stateless overload: the popup is shown exactly when expanded is true, so the caller must set it
 * in onOpenRequest and clear it in onDismissRequest, or the popup never appears or never closes.
 */
@Composable
public fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.5.unit),
    maxWidth: Dp = DefaultContextHelpTooltipMaxWidth,
    textStyle: TextStyle = MaterialTheme.typography.body2,
    anchorIndication: Indication? = rememberItemIndication(),
    onClick: (() -> Unit)? = null,
    anchor: @Composable () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Held in state so the separate enter and exit callbacks can reach the same pending job.
    var openingJob by remember { mutableStateOf<Job?>(null) }

    // The tooltip opens only after the pointer has rested on the anchor for a short while
    val onHover = Modifier.hoverable({
        // Cancelling first keeps repeated enter events from queuing several opens. For example,
        // enter at 0 ms and exit at 300 ms cancels the open; entering again at 350 ms starts a new
        // wait, so the request fires at 750 ms.
        openingJob?.cancel()
        openingJob = coroutineScope.launch {
            delay(400.milliseconds)
            // The job runs in the composition's coroutine scope, so it is also cancelled if this
            // composable leaves composition before the delay ends.
            onOpenRequest()
        }
    }, onExit = { openingJob?.cancel() })

    // Only with an onClick does the anchor become a button with a hand cursor and press
    // indication; otherwise it carries hover handling alone.
    val container = if (onClick != null) {
        val interactionSource = remember { MutableInteractionSource() }
        onHover
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(
                interactionSource = interactionSource,
                indication = anchorIndication,
                onClick = { openingJob?.cancel(); onClick() },
                role = Role.Button,
            )
    }
    else {
        onHover
    }

    // DropdownMenu positions itself against this Box, which wraps the anchor, so offset moves the
    // popup relative to the anchor.
    Box(modifier = container) {
        val appearance = LocalTooltipStyle.current
        val shape = RoundedCornerShape(appearance.cornerRadius)
        val contentColor = appearance.contentColor
        WithContentColor(
            color = contentColor,
            LocalElevationOverlay provides DropdownElevationOverlay,
            LocalTextStyle provides textStyle,
        ) {
            // Without a style border colour, the border takes the background colour, so it blends
            // in but still adds its 1 dp to the popup size.
            val borderColor = appearance.borderColor?.current ?: appearance.backgroundColor.current

            // The caller's modifier goes on the popup, not the anchor. The background and border
            // are drawn with the rounded shape before padding, and the width cap is applied last.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismissRequest,
                modifier = modifier
                    .background(appearance.backgroundColor.current, shape)
                    .border(1.dp, borderColor, shape)
                    .padding(horizontal = 1.unit)
                    .requiredWidthIn(max = maxWidth),
                offset = offset,
                properties = PopupProperties(true, true, true),
                content = {
                    DropdownMenuItem(
                        onClick = {}
                    ) {
                        tooltip.invoke()
                    }
                }
            )
        }

        // The anchor is the visible content of the Box; the menu only shows while expanded.
        anchor.invoke()
    }
}

/**
 * A context help whose anchor is the image [icon]; [popupContent] opens on hover. Screens hand a
 * list of them to [TextWithContextHelp], which draws each with [Content].
 */
class ContextHelpIcon(
    val icon: ImageKey,
    val contentDescription: String,
    val popupContent: @Composable () -> Unit,
) {
    /**
     * Each composed icon remembers its own open flag, so several icons in one text open and close
     * independently.
     */
    @Composable
    fun Content(modifier: Modifier = Modifier) {
        var opened by remember { mutableStateOf(false) }

        ContextHelp(
            opened,
            { opened = true },
            { opened = false },
            popupContent,
            modifier,
            anchor = {
                Icon(
                    icon,
                    contentDescription,
                    size = ContextHelpImageSize,
                    tint = CrystalPalette.General.secondaryIcon.current,
                    containerSize = ContextHelpSize
                )
            },
        )
    }
}

/**
 * [text] followed by its context help [icons], each two spaces after what comes before it.
 */
@Composable
fun TextWithContextHelp(
    text: String,
    icons: List<ContextHelpIcon>,
    modifier: Modifier = Modifier,
) {
    // The map is rebuilt only when the list changes identity; the ids match appendInlineContent below.
    val inlineContent = remember(icons) {
        // As below: the placeholder reuses the Dp number as sp.
        val inlineContentSize = ContextHelpImageSize.value.sp
        // Ids come from list positions: with two icons the keys are "icon0" and "icon1", and the
        // text becomes the label, two spaces, icon0, two spaces, icon1.
        icons.withIndex().associate { (index, icon) ->
            "icon$index" to InlineTextContent(Placeholder(inlineContentSize, inlineContentSize, PlaceholderVerticalAlign.TextCenter)) {
                icon.Content()
            }
        }
    }
    val annotatedText = buildAnnotatedString {
        append(text)
        // This iterates the same indices as the map, so every appended id has a matching entry. An
        // empty list leaves the text alone and the map empty.
        icons.indices.forEach { index ->
            append("  ")
            appendInlineContent("icon$index")
        }
    }
    Text(annotatedText, modifier, inlineContent = inlineContent)
}

/**
 * Fixed variant with at most two icons, help first, then lock. A null content lambda leaves out
 * both its map entry and its placeholder. A null description becomes an empty string through
 * orEmpty.
 */
@Composable
public fun TextWithContextHelp(
    text: String,
    helpIconDescription: String? = null,
    lockIconDescription: String? = null,
    modifier: Modifier = Modifier,
    helpContent: (@Composable () -> Unit)? = null,
    lockContent: (@Composable () -> Unit)? = null,
) {
    // The map is rebuilt only when a content lambda changes identity or an icon description changes.
    val inlineContent = remember(helpContent, lockContent, helpIconDescription, lockIconDescription) {
        val inlineContentSize = ContextHelpImageSize.value.sp

        buildMap {
            if (helpContent != null) put("help", InlineTextContent(Placeholder(inlineContentSize, inlineContentSize, PlaceholderVerticalAlign.TextCenter)) {
                // Uses the stateful overload, so each inline icon keeps its own open flag.
                ContextHelp(helpIconDescription.orEmpty(), icon = Icon.contextHelp, size = ContextHelpSize, helpContent = { helpContent() })
            })

            if (lockContent != null) put("lock", InlineTextContent(Placeholder(inlineContentSize, inlineContentSize, PlaceholderVerticalAlign.TextCenter)) {
                ContextHelp(lockIconDescription.orEmpty(), icon = Icon.lock, size = ContextHelpSize, helpContent = { lockContent() })
            })
        }
    }

    val annotatedText = buildAnnotatedString {
        append(text)
        // These conditions mirror the map's, so an id is appended only when its entry exists. With
        // only lockContent, the text is followed by two spaces and the lock icon.
        if (helpContent != null) {
            append("  ")
            appendInlineContent("help")
        }
        if (lockContent != null) {
            append("  ")
            appendInlineContent("lock")
        }
    }

    Text(
        annotatedText,
        modifier,
        inlineContent = inlineContent,
    )
}
