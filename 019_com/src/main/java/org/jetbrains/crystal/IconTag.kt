/*
 * Renders a tag as an inline icon rather than as styled text, and the hover state has no effect.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class IconTag(
    override val id: String,
    val content: String,
) : Tag {

    private val name: TagName = TagName.Icon

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        // The content string is the inline-content key, so the icon only appears if the text
        // composable's inline content map has an entry under that key.
        builder.appendInlineContent(content)
    }
}
