package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Renders its content in bold. The hover flag and the style have no effect on the output.
 */
internal class BoldTag(override val id: String, val content: String) : Tag {
    override val name = TagName.Bold

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean, style: TextStyle?) {
        builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        builder.append(content)
        // Pop removes only the bold style, so text appended after this tag is not bold.
        builder.pop()
    }
}
