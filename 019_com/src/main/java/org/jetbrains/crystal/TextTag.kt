/*
 * Fallback tag that appends its content in the ambient text style.
 */
package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/** Simple text tag. A default type when other types are unavailable */
internal class TextTag(override val id: String, val content: String) : Tag {
    private val name: TagName = TagName.Text

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // The current LocalTextStyle becomes a span style so the content matches the surrounding
        // text, and hover state is ignored.
        val finalStyle = LocalTextStyle.current.toSpanStyle()
        builder.pushStyle(finalStyle)
        builder.append(content)
        builder.pop()
    }
}
