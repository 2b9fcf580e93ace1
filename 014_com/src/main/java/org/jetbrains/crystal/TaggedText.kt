/*
 * Renders a string with bracket markup of the form [name]content[/name] as one Compose Text. The
 * string is cut into a list of Tag objects, each with a sequential id, and each tag appends its
 * own piece of the annotated string; inline icons fill placeholders by key. Hover and tap
 * positions go through the last text layout to a character offset, whose string annotations
 * ("tagId", "tagName", "url") pick the hovered tag, the pointer icon and the link passed to
 * onLinkClick. A hover change updates state, which recomposes and restyles the hovered tag.
 */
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

@Composable
fun TaggedText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    color: Color = Color.Unspecified,

    linkStyle: TextStyle? = null,
    onLinkClick: ((link: String) -> Unit)? = null,
    inlineIcons: Map<String, @Composable (Modifier) -> Unit> = emptyMap()
) {
    // To avoid extra data holders' allocation
    if (text.isEmpty()) {
        // extractNextTag reads the first character, so the parsing loop below needs a non-empty
        // string.
        Text("")
        return
    }

    // Held as state so the tap handler, whose pointerInput is keyed only on text and is not
    // restarted on recomposition, calls the latest callback.
    val currentOnLinkClick by rememberUpdatedState(onLinkClick)

    // Id of the tag under the pointer; the empty string means none, since generated ids are never
    // empty.
    var currentHoveredId by remember { mutableStateOf("") }
    var pointerIcon by remember { mutableStateOf(PointerIcon.Default) }
    // Set by onTextLayout; it stays null until the first layout, and until then taps and hovers
    // resolve to nothing.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    // Read inside the remembered icon lambdas, so a new linkStyle colour reaches them without
    // rebuilding the map.
    val currentLinkStyle by rememberUpdatedState(linkStyle)

    var restText: String = text
    var seed = 0
    val parsedTags = ArrayList<Tag>()

    // Each pass consumes one plain-text run or one tagged section from the front. Example: "Hi
    // [x]y[/x]" gives a text tag "Hi " as tag_0, then tag "x" with content "y" as tag_1.
    do {
        val tagId = getTagId(seed++)
        restText = extractNextTag(restText, tagId, parsedTags)
    } while (restText.isNotEmpty())

    val annotatedString = buildAnnotatedString {
        for (tag in parsedTags) {
            val isUrl = tag.name == TagName.Url || tag.name == TagName.Link
            // Only Url and Link tags receive linkStyle; all others get null.
            val internalLinkStyle = linkStyle.takeIf { isUrl }
            val isHovered = (tag.id == currentHoveredId)

            append(tag.toAnnotatedString(isHovered, internalLinkStyle))
        }
    }

    val iconModifier = Modifier
        .fillMaxSize()
        .offset(x = (-2).dp)

    // todo recreate when icons and colors updated?
    val inlineContent = remember {
        // Custom icons are added first, so a custom key equal to a built-in link key is
        // overwritten by the built-in entry.
        mutableStateMapOf<String, InlineTextContent>(
            // custom icons
            *inlineIcons.map { (key, icon) ->
                key to iconCont { icon(iconModifier) }
            }.toTypedArray(),

            // link icons
            "external-link" to iconCont {
                // With no link colour, it falls back to the palette accent; the hovered variant
                // below uses the hover accent.
                ExternalLinkIcon(
                    color = currentLinkStyle?.color ?: CrystalPalette.Blues.secondaryAccent.current,
                    modifier = iconModifier
                )
            },
            "external-link-hovered" to iconCont {
                ExternalLinkIcon(
                    color = currentLinkStyle?.color ?: CrystalPalette.Blues.secondaryAccentHover.current,
                    modifier = iconModifier
                )
            }
        )
    }

    val finalModifier = Modifier.cursor(pointerIcon)
        .then(modifier)
        .let {
            if (currentOnLinkClick != null) {
                // Keyed on text, so the tap detector restarts with the new annotated string when
                // text changes; a hover change alone does not restart it.
                it.pointerInput(text) {
                    detectTapGestures { offset ->
                        textLayoutResult?.let { layoutResult ->
                            annotatedString.getAnnotationAtOffset(layoutResult, offset, "url")?.let { link ->
                                currentOnLinkClick?.apply { this(link.item) }
                            }
                        }
                    }
                }
            } else it
        }
        .hoverable(
            onHoverExit = { currentHoveredId = "" },
            onHoverChange = { offset ->
                val tagId = textLayoutResult?.let { layoutResult ->
                    annotatedString.getAnnotationAtOffset(layoutResult, offset, "tagId")
                }

                currentHoveredId = tagId?.item ?: ""

                val tagName = textLayoutResult?.let { layoutResult ->
                    annotatedString.getAnnotationAtOffset(layoutResult = layoutResult,
                        pos = offset,
                        annotationTag = "tagName")
                }
                val isUrl = tagName?.item == TagName.Url.rawName

                pointerIcon = if (isUrl) PointerIcon.Hand else PointerIcon.Default
            })

    // The layout result captured here feeds both the tap and the hover handlers.
    Text(text = annotatedString,
        modifier = finalModifier,
        color = color,
        textAlign = textAlign,
        onTextLayout = { textLayoutResult = it },

        inlineContent = inlineContent)
}


@Composable
private fun ExternalLinkIcon(color: Color, modifier: Modifier = Modifier) {
    WithContentColor(color) {
        androidx.compose.material.Icon(Icon.externalLink,
            contentDescription = null,

            modifier = modifier)
    }
}

/**
 * Reserves a 1em by 1em slot, centred vertically on the line, so the icon scales with the font
 * size.
 */
private fun iconCont(icon: @Composable () -> Unit): InlineTextContent = InlineTextContent(placeholder = Placeholder(height = 1.em,
    width = 1.em,
    placeholderVerticalAlign = PlaceholderVerticalAlign.Center),
    children = { icon() })

/**
 * Produces tag_0, tag_1 and so on; ids are unique within one parse and are compared with the
 * "tagId" annotation on hover.
 */
private fun getTagId(seed: Int) = "tag_$seed"

/**
 * Appends one tag parsed from the front of taggedString to tagStorage and returns the unconsumed
 * rest.
 */
private fun extractNextTag(taggedString: String, nextTagId: String, tagStorage: MutableList<Tag>): String {
    // check open tag bracket
    if (taggedString[0] != '[') {
        // The plain run goes up to the next '[' or, if there is none, covers the whole string,
        // which ends the loop.
        val textTag = TextTag(nextTagId, taggedString.substringBefore('['))
        tagStorage.add(textTag)
        return taggedString.substring(textTag.content.length)
    }

    val rawTagType = taggedString.substringAfter("[").substringBefore("]")
    // Content runs to the closing tag with the same name, or to the end of the string if that tag
    // is absent.
    val tagContent = taggedString.substringAfter("[$rawTagType]").substringBefore("[/$rawTagType]")

    val tag = Tag.fromRawName(rawTagType, nextTagId, tagContent)
    tagStorage.add(tag)

    // Skips "[", "]", "[/" and "]" (5 chars) plus the name twice and the content; for "[x]yz[/x]"
    // that is 2*1+5+2 = 9. The cap keeps an unclosed tag from indexing past the end.
    return taggedString.substring((2 * rawTagType.length + 5 + tagContent.length).coerceAtMost(taggedString.length))
}

private fun AnnotatedString.getAnnotationAtOffset(layoutResult: TextLayoutResult,
                                                  pos: Offset,
                                                  annotationTag: String
): AnnotatedString.Range<String>? {
    // Nearest character offset to the pointer position.
    val offset = layoutResult.getOffsetForPosition(pos)

    // Null when no annotation with that tag covers the character.
    return getStringAnnotations(offset, offset).firstOrNull { it.tag == annotationTag }
}
