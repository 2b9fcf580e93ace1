/*
 * Renders a string with [name]...[/name] markup as a Compose Text with hover highlighting, a hand
 * cursor over url segments and tap callbacks for links. TaggedText first cuts the string into an
 * ordered list of Tag segments with extractNextTag, giving each an id from getTagId. It then joins
 * the segments' annotated strings, marking the one whose id matches the hovered id. Pointer moves
 * and taps map a position back to a character offset through getAnnotationAtOffset and read the
 * tagId, tagName and url annotations there, so they need the last TextLayoutResult captured in
 * onTextLayout.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink

@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    color: Color = Color.Unspecified,
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable ((Modifier) -> Unit)> = emptyMap(),
) {
    // Returns before the split loop, which reads the first character and so needs a non-empty
    // string.
    if (text.isEmpty()) {
        Text(text = "")
        return
    }

    // Empty means no segment is hovered; generated ids are never empty, so it matches none.
    var hoveredTagId by remember { mutableStateOf("") }
    var cursor by remember { mutableStateOf(PointerIcon.Default) }
    // Stays null until the first layout pass; until then taps are ignored and hover resets to no
    // tag and the default cursor.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }

    // Split the raw text into plain-text and [tag]...[/tag] segments
    var tagIdx = 0
    var remainingText = text
    val allTags = ArrayList<Tag>()
    // Each pass takes one segment off the front, e.g. "[b]hi[/b] x" gives a segment named b with
    // content "hi" as tag_0, then plain " x" as tag_1.
    do {
        val nextTagId = getTagId(tagIdx++)
        remainingText = extractNextTag(remainingText, nextTagId, allTags)
    } while (remainingText.isNotEmpty())

    val annotatedText = buildAnnotatedString {
        allTags.forEach { tag ->
            append(tag.toAnnotatedString(isHovered = tag.id == hoveredTagId))
        }
    }

    val inlineContent = remember {
        val inlineIconModifier = Modifier.fillMaxSize().offset(x = -2.dp)
        // Later pairs replace earlier ones with the same key, so the two external-link entries win
        // over caller icons of those names.
        mutableStateMapOf(
            *inlineIcons.mapValues { (_, icon) -> IconContent { icon(inlineIconModifier) } }.toList().toTypedArray(),
            "external-link" to IconContent { ExternalLinkIcon(MaterialTheme.colors.secondary, inlineIconModifier) },
            "external-link-hovered" to IconContent { ExternalLinkIcon(LINK_HOVER_COLOR.current, inlineIconModifier) },
        )
    }

    Text(
        text = annotatedText,
        modifier = Modifier
            .cursor(cursor)
            .then(modifier)
            .then(
                if (onLinkClick != null) {
                    // Keyed by text, so the tap handler restarts with the new annotated string
                    // when the text changes.
                    Modifier.pointerInput(text) {
                        detectTapGestures { pos ->
                            val layout = textLayout ?: return@detectTapGestures
                            // Only a range annotated as url fires the callback, which receives
                            // that annotation's item.
                            val annotation = getAnnotationAtOffset(annotatedText, layout, pos, "url")
                            annotation?.let { onLinkClick(it.item) }
                        }
                    }
                } else {
                    Modifier
                }
            )
            .hoverable(
                onExit = { hoveredTagId = "" },
                onMove = { pos ->
                    hoveredTagId = textLayout
                        ?.let { layout -> getAnnotationAtOffset(annotatedText, layout, pos, "tagId") }
                        ?.let { annotation -> annotation.item }
                        ?: ""

                    cursor = if (
                        textLayout
                            ?.let { layout -> getAnnotationAtOffset(annotatedText, layout, pos, "tagName") }
                            ?.let { annotation -> annotation.item } == TagName.Url.rawName
                    ) {
                        // Hand only when the character under the pointer sits in a range whose
                        // tagName annotation equals the url tag's raw name.
                        PointerIcon.Hand
                    } else {
                        PointerIcon.Default
                    }
                },
            ),
        color = color,
        textAlign = textAlign,
        inlineContent = inlineContent,
        onTextLayout = { layout -> textLayout = layout },
    )
}

@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    // Material Icon tints with LocalContentColor at LocalContentAlpha, so providing both from
    // color draws the icon in exactly that color, alpha included.
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
    ) {
        androidx.compose.material.Icon(
            imageVector = Icon.externalLink,
            contentDescription = null,
            modifier = modifier,
        )
    }
}

/**
 * The 1em square placeholder scales with the font size, and centring keeps the icon level with the
 * surrounding text.
 */
private fun IconContent(icon: @Composable () -> Unit): InlineTextContent = InlineTextContent(
    Placeholder(
        width = 1.em,
        height = 1.em,
        placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
    )
) { icon() }

/**
 * Ids are unique within one call because the caller increments the seed for every segment.
 */
private fun getTagId(seed: Int): String = "tag_$seed"

private fun extractNextTag(taggedString: String, nextTagId: String, tagStorage: MutableList<Tag>): String {
    // The name is whatever lies between the first [ and the next ]; with no ] it runs to the end,
    // and the startsWith check below then fails.
    val tagName = taggedString.substringAfter("[").substringBefore("]")
    return if (
        taggedString[0] == '[' &&
        taggedString.startsWith("[$tagName]") &&
        taggedString.indexOf("[/$tagName]", tagName.length + 2) >= 0
    ) {
        // Content ends at the first closing tag of the same name after the opening tag.
        val content = taggedString.substringAfter("[$tagName]").substringBefore("[/$tagName]")
        tagStorage.add(Tag.fromRawName(tagName, nextTagId, content))
        // Skips the opening tag (name + 2 chars), the content and the closing tag (name + 3): for
        // "[b]hi[/b] x" that is 5 + 2 + 2 = 9, leaving " x".
        taggedString.substring(5 + tagName.length * 2 + content.length)
    } else {
        // The segment always keeps its first char, so it is never empty and every pass of the split
        // loop consumes at least one char.
        val tag = TextTag(nextTagId, content = taggedString.take(1) + taggedString.drop(1).substringBefore('['))
        // Plain text runs up to the next [, e.g. "a[b" yields "a" and then "[b" as plain text,
        // since "[b]" never opens a tag.
        tagStorage.add(tag)
        taggedString.substring(tag.content.length)
    }
}

private fun getAnnotationAtOffset(
    annotatedString: AnnotatedString,
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String,
): AnnotatedString.Range<String>? {
    // Converts the pointer position to the nearest character offset in the laid-out text.
    val position = layoutResult.getOffsetForPosition(pos)
    return annotatedString
        .getStringAnnotations(position, position)
        .firstOrNull { it.tag == annotationTag }
}
