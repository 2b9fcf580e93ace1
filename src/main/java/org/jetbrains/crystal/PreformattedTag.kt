/*
 * Appends its content verbatim to an annotated-text builder under a single span style, and ignores
 * the hover state.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Text with exactly the same layout as in source form.
 *
 * @see TagName.Preformatted
 */
internal class PreformattedTag(override val id: String, val content: String) : Tag {

    override val name: TagName
        get() = TagName.Preformatted

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean, style: TextStyle?) {
        // The caller's text style wins, and the secondary text color applies only when that style
        // is null.
        val finalStyle = style?.toSpanStyle()
            ?: SpanStyle(color = CrystalPalette.General.secondaryText.current)
        builder.pushStyle(finalStyle)
        builder.append(content)
        // Popping closes the span, so text appended to the builder afterwards is not styled by it.
        builder.pop()
    }
}
