/*
 * Defines tags that write their text into an AnnotatedString and can change with hover state. Each
 * tag's output is wrapped in a "tagId" annotation carrying its id. A raw tag name is mapped to the
 * matching tag class.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString

internal interface Tag {
    val id: String

    @Composable
    fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean)

    @Composable
    fun toAnnotatedString(isHovered: Boolean): AnnotatedString =
        buildAnnotatedString {
            // The annotation spans everything annotate appends, so a character offset can be
            // traced back to its tag id; pop closes that span.
            pushStringAnnotation("tagId", id)
            annotate(this, isHovered)
            pop()
        }

    companion object {
        /**
         * Names that match no known tag become a plain TextTag. Url and Link both build a LinkTag
         * and differ only in the boolean flag.
         */
        fun fromRawName(rawName: String, id: String, content: String, onLinkClick: ((String) -> Unit)?): Tag =
            when (rawName) {
                TagName.Preformatted.rawName -> PreformattedTag(id, content)
                TagName.Bold.rawName -> BoldTag(id, content)
                TagName.Url.rawName -> LinkTag(id, content, true, onLinkClick)
                TagName.Link.rawName -> LinkTag(id, content, false, onLinkClick)
                TagName.Icon.rawName -> IconTag(id, content)
                else -> TextTag(id, content)
            }
    }
}
