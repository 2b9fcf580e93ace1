/*
 * A Tag that annotates text with an inline-content placeholder keyed by content, ignoring hover
 * and style; what gets drawn comes from the inline content entry registered under that key.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle

internal class IconTag(
    override val id: String,
    val content: String,
) : Tag {
    override val name: TagName
        get() = TagName.Icon

    @Composable
    override fun annotate(
        builder: AnnotatedString.Builder,
        isHovered: Boolean,
        style: TextStyle?
    ) {
        builder.appendInlineContent(content)
    }
}
