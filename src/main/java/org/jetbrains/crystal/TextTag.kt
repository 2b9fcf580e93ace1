/*
 * Plain-text tag and the fallback for unknown raw names, appending its content unchanged and
 * ignoring hover state and style.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString.Builder
import androidx.compose.ui.text.TextStyle

internal class TextTag(override val id: String, val content: String) : Tag {
    override val name: TagName
        get() = TagName.Text

    @Composable
    override fun annotate(builder: Builder, isHovered: Boolean, style: TextStyle?) {
        builder.append(content)
    }
}
