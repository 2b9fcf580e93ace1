/*
 * This is the plain tag: it appends its content unstyled and ignores hover. Unknown tag names fall
 * back to it.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString

internal class TextTag(override val id: String, val content: String) : Tag {

    private val name = TagName.Text

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean) {
        builder.append(content)
    }
}
