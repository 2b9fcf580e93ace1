/*
 * Builds styled text from tags: the companion maps a raw tag name to a concrete tag, with plain
 * text for unknown names, and each tag wraps its output in a "tagId" annotation.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

/** Text tag */
internal sealed interface Tag {
    /** Unique tag id */
    val id: String

    /** Adds annotation to the passed [builder] */
    @Composable
    fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)

    /** Creates an annotated string with this tag */
    @Composable
    fun toAnnotatedString(isHovered: Boolean): AnnotatedString = buildAnnotatedString {
        // Everything annotate appends is covered by this id annotation until pop, so a position in
        // the text can be traced back to this tag.
        pushStringAnnotation("tagId", id)
        annotate(this, isHovered)
        pop()
    }

    /** Creates [Tag] instance from [rawName] */
    companion object {
        fun fromRawName(rawName: String, id: String, content: String, onLinkClick: ((String) -> Unit)?): Tag {
            return when (rawName) {
                TagName.Preformatted.rawName -> PreformattedTag(id, content)
                TagName.Bold.rawName -> BoldTag(id, content)
                // Url and Link both produce LinkTag and differ only in the boolean flag.
                TagName.Url.rawName -> LinkTag(id, content, true, onLinkClick)
                TagName.Link.rawName -> LinkTag(id, content, false, onLinkClick)
                TagName.Icon.rawName -> IconTag(id, content)
                else -> TextTag(id, content)
            }
        }
    }
}
