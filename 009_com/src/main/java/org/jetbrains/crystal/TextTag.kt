/*
 * Defines a tag that appends its stored text to an annotated string without changing it.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

/**
 * A tag representing a raw text append
 */
internal class TextTag(
        override val id: String,
        val content: String
): Tag {
    override val name: TagName
        get() = TagName.Text

    /**
     * Appends content as it is, whatever isHovered says, so a text tag adds no span styling.
     */
    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.append(content)
    }
}
