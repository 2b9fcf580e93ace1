/*
 * Renders ATX headings of levels one to six. It picks the Material typography style that matches
 * the level, finds the marker and content children of the skeleton block, and shows the trimmed
 * content text in that style. The outer animated container gets a descriptor built from the header
 * marker token, and the inner animated text gets one built from the content token. If either child
 * is missing, nothing is drawn.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.inline.toMarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes

internal object MarkdownHeaderRenderer : MarkdownBlockElementRenderer(
    MarkdownElementTypes.ATX_1,
    MarkdownElementTypes.ATX_2,
    MarkdownElementTypes.ATX_3,
    MarkdownElementTypes.ATX_4,
    MarkdownElementTypes.ATX_5,
    MarkdownElementTypes.ATX_6,
) {
    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // The else branch only fires if a block type other than the six registered ones reaches
        // this renderer; for example, ATX_3 maps to the h3 style.
        val headerStyle = when (block.type) {
            MarkdownElementTypes.ATX_1 -> MaterialTheme.typography.h1.toSpanStyle()
            MarkdownElementTypes.ATX_2 -> MaterialTheme.typography.h2.toSpanStyle()
            MarkdownElementTypes.ATX_3 -> MaterialTheme.typography.h3.toSpanStyle()
            MarkdownElementTypes.ATX_4 -> MaterialTheme.typography.h4.toSpanStyle()
            MarkdownElementTypes.ATX_5 -> MaterialTheme.typography.h5.toSpanStyle()
            MarkdownElementTypes.ATX_6 -> MaterialTheme.typography.h6.toSpanStyle()
            else -> error("Unknown header type: ${block.type}")
        }

        // Both lookups return early on null, so a heading that lacks its marker or content token
        // renders nothing instead of failing.
        val headerBlock = block.childOf(MarkdownTokenTypes.ATX_HEADER) ?: return
        val headerContent = block.childOf(MarkdownTokenTypes.ATX_CONTENT) ?: return
        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(headerBlock), context) {
            MarkdownAnimatedText(
                MarkdownAnimatedElementDescriptor(headerContent),
                context,
                buildAnnotatedString {
                    withStyle(headerStyle) {
                        // Trimming drops surrounding whitespace from the content token, so content
                        // " Title " under ATX_2 appends "Title" in the h2 span style.
                        append(headerContent.text.trim())
                    }
                }.toMarkdownRenderedText()
            )
        }
    }
}
