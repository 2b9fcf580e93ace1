package org.jetbrains.crystal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Advanced text implementation that supports advanced tags styling and interactions.
 *
 * This component parses text with embedded bracket tags (`[tag]content[/tag]`) and renders them with:
 * - Hover effects for interactive tags
 * - Custom styling for different tag types
 * - Click handling for links
 * - Inline icons for enhanced visual representation
 *
 * @param text The tagged string to parse and display.
 * @param modifier Modifier to be applied to the text component.
 * @param textAlign Alignment of the text within its container.
 * @param color Color of the text content.
 * @param linkStyle Text style to be applied to link and url tags.
 * @param onLinkClick Callback invoked when a text part with a url annotation is clicked, receiving that url.
 * @param inlineIcons Map of icon names to composable icon implementations for inline display.
 */
@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    color: Color = Color.Unspecified,
    linkStyle: TextStyle? = null,
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (Modifier) -> Unit> = emptyMap(),
    onClick: ((String) -> Unit)? = onLinkClick,
) = TaggedText(text, inlineIcons.map { (id, content) -> InlineIcon(id, content = content) }, modifier, textAlign, color, linkStyle, onClick)

/**
 * The same text, with its inline icons given as [InlineIcon]s, each drawn in a square of its own size.
 */
@Composable
fun TaggedText(
    text: String,
    inlineIcons: List<InlineIcon>,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    color: Color = Color.Unspecified,
    linkStyle: TextStyle? = null,
    onLinkClick: ((String) -> Unit)? = null,
    onClick: ((String) -> Unit)? = onLinkClick,
) {
    // Many screens name the link callback `onClick`; either name sets it.
    val onLinkClick = onClick
    // The parser below reads the first character of its input, so empty text must not reach it.
    if (text.isEmpty()) {
        Text(text = "")
        return
    }

    // An empty string means no tag is hovered. Generated ids are never empty, so they cannot
    // collide with it.
    var hoveredTagId: String by remember { mutableStateOf("") }

    var cursor: PointerIcon by remember { mutableStateOf(PointerIcon.Default) }

    var textLayoutResult: TextLayoutResult? by remember { mutableStateOf(null) }

    // The inline content map is remembered without keys, so its icon lambdas read the link style
    // through this state to see the latest value.
    val currentLinkStyle = rememberUpdatedState(linkStyle)

    val parsedTags = mutableListOf<Tag>()
    var taggedString = text
    var tagIdGenerator = 0
    // Ids are numbered from zero on every composition, so the same text always yields the same ids
    // and hoveredTagId keeps matching across recompositions.
    do {
        // Each call consumes at least one character from a non-empty string, so the loop ends once
        // the remainder is empty.
        taggedString = extractNextTag(taggedString, getTagId(tagIdGenerator++), parsedTags)
    } while (taggedString.isNotEmpty())

    val annotatedText = buildAnnotatedString {
        parsedTags.forEach { tag ->
            val customLinkStyle = if (tag.name == TagName.Url || tag.name == TagName.Link) {
                // Only Url and Link tags take the caller's link style. Other tags get null.
                linkStyle
            } else {
                null
            }
            append(tag.toAnnotatedString(tag.id == hoveredTagId, customLinkStyle))
        }
    }

    /**
     * Dynamic inline content map that combines user-provided icons with default icons.
     * Automatically generates both normal and hover states for external link icons
     * based on the current link style colors or fallback to default colors.
     *
     * The offset modifier ensures proper alignment of inline icons within the text flow.
     */
    val inlineContent = remember {
        // This block runs only on first composition, so later changes to inlineIcons are not
        // picked up here.
        val baseInlineContent = buildList {
            // fillMaxSize makes the icon fill its placeholder (1em unless the InlineIcon names a size).
            val baseModifier = Modifier
                .fillMaxSize()
                .offset(x = (-2).dp)

            addAll(
                inlineIcons.map { icon ->
                    icon.id to IconContent(icon.size) { icon.content(baseModifier) }
                }
            )

            // These entries come after the caller's icons, so they win over caller entries with
            // the same key.
            add(
                "external-link" to IconContent {
                    val style = currentLinkStyle.value
                    ExternalLinkIcon(
                        color = style?.color ?: CrystalPalette.Blues.secondaryAccent.current,
                        modifier = baseModifier
                    )
                }
            )

            add(
                "external-link-hovered" to IconContent {
                    val style = currentLinkStyle.value
                    ExternalLinkIcon(
                        color = style?.color ?: CrystalPalette.Blues.secondaryAccentHover.current,
                        modifier = baseModifier
                    )
                }
            )
        }
        mutableStateMapOf(*baseInlineContent.toTypedArray())
    }

    val modifiers = Modifier
        .cursor(cursor)
        .then(modifier)
        .then(
            if (onLinkClick != null) {
                // Apply a pointerInput modifier to handle tap gestures and detect taps.
                Modifier.pointerInput(key1 = text) {
                    // The layout is read at tap time, so a tap uses the most recent layout. Before
                    // the first layout, taps do nothing.
                    detectTapGestures {
                        textLayoutResult?.let { textLayoutResult ->
                            annotatedText.getAnnotationAtOffset(
                                layoutResult = textLayoutResult,
                                pos = it,
                                annotationTag = "url"
                            )?.let { annotation ->
                                onLinkClick(annotation.item)
                            }
                        }
                    }
                }
            } else {
                Modifier
            }
        )

    Text(
        text = annotatedText,
        modifier = modifiers
            .hoverable(
                onExit = { hoveredTagId = "" },
                onMove = {
                    textLayoutResult?.let { layout ->
                        annotatedText.getAnnotationAtOffset(layout, it, "tagId")
                    }?.let { annotation ->
                        hoveredTagId = annotation.item
                    } ?: run { hoveredTagId = "" }

                    textLayoutResult?.let { layout ->
                        annotatedText.getAnnotationAtOffset(layout, it, "tagName")
                    }?.let { annotation ->
                        val isLinkHovered = annotation.item == TagName.Url.rawName
                        // Only Url tags switch to the hand cursor. Link tags keep the default
                        // cursor.
                        cursor = if (isLinkHovered) PointerIcon.Hand else PointerIcon.Default
                    } ?: run { cursor = PointerIcon.Default }
                }
            ),
        textAlign = textAlign,
        color = color,
        inlineContent = inlineContent,
        onTextLayout = { textLayoutResult = it }
    )
}

/**
 * Renders an external link icon with the specified color.
 *
 * The icon is wrapped in [WithContentColor] to ensure proper color inheritance.
 *
 * @param color The color to apply to the external link icon.
 * @param modifier Optional modifier for styling the icon.
 */
@Composable
private fun ExternalLinkIcon(
    color: Color,
    modifier: Modifier = Modifier
) {
    WithContentColor(color) {
        androidx.compose.material.Icon(
            imageVector = Icon.externalLink,
            contentDescription = null,
            modifier = modifier,
        )
    }
}

/**
 * Creates an InlineTextContent wrapper for composable icon content.
 *
 * This helper function converts a composable icon into the format required
 * by Compose's inline content system, with standard placeholder dimensions.
 *
 * @param icon The composable function that renders the icon content.
 * @return InlineTextContent ready for use in the inline content map.
 */
private fun IconContent(size: TextUnit = 1.em, icon: @Composable () -> Unit): InlineTextContent {
    // An em-based square scales with the surrounding font size.
    return InlineTextContent(
        placeholder = Placeholder(
            width = size,
            height = size,
            placeholderVerticalAlign = PlaceholderVerticalAlign.Center
        )
    ) {
        icon()
    }
}

/* Utilities */

/**
 * Generates a unique tag ID based on a sequential number.
 *
 * @param seed The sequential number to use for ID generation.
 * @return A formatted tag ID string.
 */
private fun getTagId(seed: Int): String {
    // For example, seed 3 gives "tag_3".
    return "tag_$seed"
}

/**
 * Extracts and parses the next tag from the input string.
 *
 * This is the core parsing function that handles:
 * - Tagged content: `[tag]content[/tag]`
 * - Plain text content (no tags)
 *
 * The function modifies the tagStorage list directly and returns the remaining
 * unparsed portion of the input string.
 *
 * @param taggedString The input string containing potential tags.
 * @param nextTagId The unique identifier to assign to the extracted tag.
 * @param tagStorage Mutable list to store parsed Tag objects.
 * @return The remaining unparsed portion of the input string.
 */
private fun extractNextTag(
    taggedString: String,
    nextTagId: String,
    tagStorage: MutableList<Tag>
): String {
    // A leading '[' that starts a complete tag is taken as an opening tag. The content runs up to
    // the matching closing tag with the same name.
    return if (taggedString[0] == '[' && isCompleteTag(taggedString)) {
        val tagNameRaw = taggedString
            .substringAfter("[")
            .substringBefore("]")
        val tagContent = taggedString
            .substringAfter("[$tagNameRaw]")
            .substringBefore("[/$tagNameRaw]")
        val tag = Tag.fromRawName(
            rawName = tagNameRaw,
            id = nextTagId,
            content = tagContent
        )

        tagStorage.add(tag)
        // The opening tag takes name length + 2 characters and the closing tag takes name length +
        // 3, giving 2 * length + 5 plus the content. For example, "[b]hi[/b]x" gives 2*1 + 5 + 2 =
        // 9, leaving "x".
        taggedString.substring(startIndex = 2 * tagNameRaw.length + 5 + tagContent.length)
    } else {
        // With no further '[', this takes the rest of the string. The first character is always
        // kept, so the text here is never empty.
        val notMarkedText = taggedString.take(1) + taggedString.drop(1).substringBefore(delimiter = '[')
        val tag = TextTag(nextTagId, notMarkedText)

        tagStorage.add(tag)
        taggedString.substring(tag.content.length)
    }
}

/**
 * Tells whether the string starts with an opening tag that has a matching closing tag after it.
 */
private fun isCompleteTag(taggedString: String): Boolean {
    val tagNameRaw = taggedString.substringAfter("[").substringBefore("]")
    return taggedString.startsWith("[$tagNameRaw]") &&
        taggedString.indexOf("[/$tagNameRaw]", startIndex = tagNameRaw.length + 2) >= 0
}

/**
 * Utility function to find the first annotation of a specific type at a given position.
 *
 * Converts pixel coordinates to text offset and searches for string annotations
 * with the specified tag name.
 *
 * @param layoutResult The text layout result for coordinate conversion.
 * @param pos The pixel position.
 * @param annotationTag The type of annotation to find (e.g., "url", "tagId").
 * @return The first matching annotation range, or null if none found.
 */
private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String
): AnnotatedString.Range<String>? {
    // This maps the pointer position to a character offset, so annotations are matched per
    // character rather than per pixel.
    val offset = layoutResult.getOffsetForPosition(pos)
    return getStringAnnotations(
        start = offset,
        end = offset
    ).firstOrNull { it.tag == annotationTag }
}
