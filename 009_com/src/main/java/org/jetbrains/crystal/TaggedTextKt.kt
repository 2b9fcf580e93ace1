/*
 * Renders a string marked up with bracketed tags such as "[name]content[/name]" as Compose text
 * that reacts to hover, taps and inline icons. TaggedText splits the string into Tag objects with
 * extractNextTag and joins their annotated strings. It keeps the last TextLayoutResult so that
 * getAnnotationAtOffset can turn a pointer position into the "tagId", "tagName" or "url"
 * annotation under it. Hovering writes hoveredTagId and cursor state, which recomposes the text so
 * the hovered tag can be drawn differently. Taps on a "url" annotation are passed to onLinkClick.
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
    onLinkClick: ((String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (Modifier) -> Unit> = mapOf()
) {
    // The parser reads the first character of the string, so an empty string has to be handled
    // before parsing starts.
    if (text.isEmpty()) {
        Text("")
        return
    } else {
        // An empty id means that no tag is hovered. Generated ids always have the form "tag_N", so
        // they never equal it.
        var hoveredTagId by remember { mutableStateOf("") }
        var cursor by remember { mutableStateOf(PointerIcon.Default) }
        // This stays null until the first layout, and until then the tap and hover handlers find
        // nothing.
        var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }

        // Parse into a list of tags
        var tagsString = text
        val tags = mutableListOf<Tag>()
        var tagIdCounter = 0
        // Each pass removes one tag from the front of the string and numbers it in order. For
        // example, "a[b]c[/b]" yields the text tag tag_0 with "a" and then tag_1 built from name
        // "b" with content "c".
        do {
            tagsString = tagsString.extractNextTag(tagIdCounter++.getTagId(), tags)
        } while (tagsString.isNotEmpty())


        // This is rebuilt on every recomposition, so a change to hoveredTagId restyles the
        // matching tag.
        val annotatedText = buildAnnotatedString {
            tags.forEach { append(it.toAnnotatedString(it.id == hoveredTagId)) }
        }

        val inlineIconModifier = Modifier.fillMaxSize().offset(x = (-2).dp)

        // The caller's icons are put in first and the two built-in external-link keys after them,
        // so a caller entry with either of those keys is replaced.
        val inlineContent = remember {
            mutableStateMapOf(
                *inlineIcons.map { inlineIcon ->
                    inlineIcon.key to IconContent { inlineIcon.value(inlineIconModifier) }
                }.toTypedArray(),
                "external-link" to IconContent {
                    ExternalLinkIcon(MaterialTheme.colors.secondary, inlineIconModifier)
                },
                "external-link-hovered" to IconContent {
                    ExternalLinkIcon(LINK_HOVER_COLOR.current, inlineIconModifier)
                },
            )
        }

        // The pointerInput key is text, so the tap detector restarts when the text changes.
        val clickableModifier = if (onLinkClick == null) {
            modifier
        } else {
            modifier.pointerInput(text) {
                detectTapGestures { pos ->
                    textLayout?.let { layout ->
                        annotatedText.getAnnotationAtOffset(layout, pos, "url")
                            ?.let { onLinkClick(it.item) }
                    }
                }
            }
        }

        // On each pointer move, the hovered tag id is taken from the "tagId" annotation, and a
        // hand cursor is shown only over a tag whose "tagName" annotation matches the Url tag.
        Text(
            annotatedText,
            Modifier
                .cursor(cursor)
                .then(clickableModifier)
                .hoverable(
                    onExit = { hoveredTagId = "" },
                    onMove = { pos ->
                        hoveredTagId =
                            textLayout?.let { annotatedText.getAnnotationAtOffset(it, pos, "tagId") }?.item
                                ?: ""
                        cursor =
                            if (textLayout?.let { annotatedText.getAnnotationAtOffset(it, pos, "tagName") }
                                    ?.item == TagName.Url.rawName
                            ) PointerIcon.Hand else PointerIcon.Default
                    }),
            textAlign = textAlign,
            inlineContent = inlineContent,
            onTextLayout = { textLayout = it }
        )
    }
}

/**
 * Material's Icon takes its default tint from LocalContentColor and LocalContentAlpha, so
 * providing both makes the icon use exactly this color, including its alpha.
 */
@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha
    ) {
        androidx.compose.material.Icon(
            imageVector = Icon.externalLink,
            contentDescription = null,
            modifier = modifier
        )
    }
}

/**
 * A one-em square placeholder, centered vertically, lets inline icons scale with the font size.
 */
private fun IconContent(icon: @Composable () -> Unit): InlineTextContent =
    InlineTextContent(Placeholder(1.em, 1.em, PlaceholderVerticalAlign.Center)) {
        icon()
    }

// Generate a unique id for the tag
private fun Int.getTagId(): String = "tag_$this"

/**
 * Extract the next tag from the start of the string and return the remaining text
 *
 * @param nextTagId Identifier to assign to the resulting tag
 * @param tagStorage The list to add the extracted tag to
 */
private fun String.extractNextTag(
    nextTagId: String,
    tagStorage: MutableList<Tag>
): String = if (this[0] == '[') {
    // Given "[b]hi[/b]rest", the name is "b" and the content is "hi". If the closing tag is
    // missing, the content is the whole rest of the string.
    val tagRawName = substringAfter("[").substringBefore("]")
    val tagContent = substringAfter("[$tagRawName]").substringBefore("[/$tagRawName]")
    tagStorage.add(Tag.fromRawName(tagRawName, nextTagId, tagContent))

    // Skip "[name]" (length + 2), the content and "[/name]" (length + 3)
    val tagRawNameLength = tagRawName.length
    // For "[b]hi[/b]rest" this skips 1*2+5+2 = 9 characters and leaves "rest". Capping at length
    // keeps an unclosed tag from indexing past the end.
    substring((tagRawNameLength * 2 + 5 + tagContent.length).coerceAtMost(length))
} else {
    // Plain text runs up to the next '[' or to the end of the string, and is never empty because
    // this string does not start with '['.
    val textTag = TextTag(nextTagId, substringBefore('['))
    tagStorage.add(textTag)
    substring(textTag.content.length)
}

/**
 * The pointer position is mapped to the nearest character offset. The first annotation at that
 * offset with the requested tag is returned, or null if there is none.
 */
private fun AnnotatedString.getAnnotationAtOffset(
    layoutResult: TextLayoutResult,
    pos: Offset,
    annotationTag: String
): AnnotatedString.Range<String>? = layoutResult.getOffsetForPosition(pos).let { offset ->
    getStringAnnotations(offset, offset)
        .firstOrNull { it.tag == annotationTag }
}
