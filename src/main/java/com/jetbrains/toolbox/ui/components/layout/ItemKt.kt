package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

// An icon to fit into inline block of text
private val ItemTitleIconSize = 15f

/**
 * Renders a title with [normal body2][Typography.body2] description.
 *
 * @param modifier = item title modifier
 * @param title = title text
 * @param description = normal description
 * @param displayIcon = flag indicating if icon slot is displayed
 * @param iconDescription = accessibility description for the title icon (required if icon present)
 * @param icon = map of inline icon for title
 */
@Composable
fun ItemTitle(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    displayIcon: Boolean = false,
    iconDescription: String = " ",
    icon: Map<String, InlineTextContent> = emptyMap(),
    titleTextColor: Color = Color.Unspecified
) {
    // 1. Start with the title
    val finalTitle = AnnotatedString.Builder(title).apply {
        // 2. Append description text
        description?.let {
            pushStyle(
                MaterialTheme.typography.body2
                    .toSpanStyle()
                    .copy(
                        color = CrystalPalette.General.secondaryText.current,
                        fontWeight = FontWeight.Normal,
                    ),
            )

            // The leading space keeps the description apart from the title.
            append(" $it")

            // Ends the secondary style so the icon placeholder after it is not styled as body2.
            pop()
        }

        // 3. Append icon
        if (displayIcon) {
            // Fails composition with IllegalArgumentException on an empty description; the default
            // of a single space passes.
            require(iconDescription.isNotEmpty()) { "iconDescription cannot be empty" }

            // The "titleIcon" id must match the key built in getTitleIconContent, or the icon has
            // no content to render in this slot.
            appendInlineContent("titleIcon", iconDescription)
        }
    }.toAnnotatedString()

    Text(
        text = finalTitle,
        modifier = modifier,
        color = titleTextColor,
        inlineContent = icon
    )
}

/**
 * Inline content for an icon placed in the title text
 *
 * @param spacer extra horizontal space reserved next to the icon
 * @param icon a composable drawing the icon
 */
@Suppress("UseExpressionBody")
fun getTitleIconContent(
    spacer: Dp = 0.75.unit,
    icon: @Composable (inlineTextId: String) -> Unit,
): Map<String, InlineTextContent> {
    val imageSize = ItemTitleIconSize
    val spacerValue = spacer.value
    return mapOf(
        "titleIcon" to InlineTextContent(
            Placeholder((spacerValue + imageSize).sp, imageSize.sp, PlaceholderVerticalAlign.TextCenter),
        ) { iconDescription ->
            Box(
                modifier = Modifier.size((spacerValue + imageSize).dp).padding(end = spacerValue.dp)
            ) {
                // Receives the text passed to appendInlineContent, so the icon gets
                // iconDescription for accessibility.
                icon(iconDescription)
            }
        },
    )
}

@OptIn(ExperimentalLayoutApi::class)
/**
 * Layout Item content in flow manner
 *
 * @param modifier = modifier for item container
 * @param content = item flow row content
 */
@Composable
fun ItemContentFlow(
    modifier: Modifier = Modifier,
    content: @Composable FlowRowScope.() -> Unit
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        content = content,
    )
}
