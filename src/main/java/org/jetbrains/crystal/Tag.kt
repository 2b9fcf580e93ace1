/*
 * Models tagged pieces of rich text that render into a Compose AnnotatedString. fromRawName turns
 * a raw tag name plus content into a concrete tag. toAnnotatedString then wraps whatever that
 * tag's annotate appends in tagName and tagId string annotations.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.AnnotatedString.Builder
import androidx.compose.ui.text.TextStyle

internal interface Tag {
    val id: String
    val name: TagName

    @Composable
    fun annotate(builder: Builder, isHovered: Boolean, style: TextStyle?)

    @Composable
    fun toAnnotatedString(isHovered: Boolean, style: TextStyle?): AnnotatedString {
        val builder = Builder()
        // Each pop closes the most recently pushed item, so annotate must leave its own pushes
        // balanced for these two pops to close tagId then tagName.
        builder.pushStringAnnotation("tagName", name.rawName)
        builder.pushStringAnnotation("tagId", id)
        annotate(builder, isHovered, style)
        builder.pop()
        builder.pop()
        return builder.toAnnotatedString()
    }

    companion object {
        /**
         * Url and Link both build a LinkTag from content, differing only in target; any
         * unrecognised name falls back to TextTag.
         */
        fun fromRawName(rawName: String, id: String, content: String): Tag = when (rawName) {
            TagName.Preformatted.rawName -> PreformattedTag(id = id, content = content)
            TagName.Bold.rawName -> BoldTag(id = id, content = content)
            TagName.Url.rawName -> LinkTag(id = id, url = content, target = true)
            TagName.Link.rawName -> LinkTag(id = id, url = content, target = false)
            TagName.Icon.rawName -> IconTag(id = id, content = content)
            else -> TextTag(id = id, content = content)
        }
    }
}
