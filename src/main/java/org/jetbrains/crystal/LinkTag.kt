package org.jetbrains.crystal

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A link: its content, `url|text` (or one value for both), gives the "url" annotation a click
 * hands to the text's link callback and the text shown. A [target] link ([TagName.Url]) opens
 * outside and shows the external-link icon after its text.
 */
internal class LinkTag(override val id: String, val url: String, val target: Boolean) : Tag {
    override val name: TagName
        get() = if (target) TagName.Url else TagName.Link

    @Composable
    override fun annotate(builder: AnnotatedString.Builder, isHovered: Boolean, style: TextStyle?) {
        // A caller style replaces the default link colors, as for the other styled tags.
        val finalStyle = style?.toSpanStyle() ?: SpanStyle(
            color = if (isHovered) CrystalPalette.Blues.secondaryAccentHover.current
            else CrystalPalette.Blues.secondaryAccent.current
        )
        builder.pushStringAnnotation("url", url.substringBefore('|'))
        builder.pushStyle(finalStyle)
        builder.append(url.substringAfter('|'))
        builder.pop()
        if (target) {
            builder.appendInlineContent(if (isHovered) "external-link-hovered" else "external-link")
        }
        builder.pop()
    }
}
