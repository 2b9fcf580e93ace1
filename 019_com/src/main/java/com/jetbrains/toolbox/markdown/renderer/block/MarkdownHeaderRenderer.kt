/*
 * Renders ATX headings of levels one to six by mapping the heading level to the matching Material
 * typography style and drawing the heading text inside animated content. The marker token anchors
 * the animation descriptor, and the content token supplies the text that headerContent draws with
 * the chosen style. Nothing is drawn when either token is missing.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownElementTypes.ATX_1
import org.intellij.markdown.MarkdownElementTypes.ATX_2
import org.intellij.markdown.MarkdownElementTypes.ATX_3
import org.intellij.markdown.MarkdownElementTypes.ATX_4
import org.intellij.markdown.MarkdownElementTypes.ATX_5
import org.intellij.markdown.MarkdownElementTypes.ATX_6
import org.intellij.markdown.MarkdownTokenTypes

object MarkdownHeaderRenderer: MarkdownBlockElementRenderer(ATX_1, ATX_2, ATX_3, ATX_4, ATX_5, ATX_6) {
    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // Each of the six types passed to the base constructor has its own branch here; a block of
        // any other type throws instead of falling back to a default style.
        val headerStyle = when (block.type) {
            ATX_1 -> MaterialTheme.typography.h1.toSpanStyle()
            ATX_2 -> MaterialTheme.typography.h2.toSpanStyle()
            ATX_3 -> MaterialTheme.typography.h3.toSpanStyle()
            ATX_4 -> MaterialTheme.typography.h4.toSpanStyle()
            ATX_5 -> MaterialTheme.typography.h5.toSpanStyle()
            ATX_6 -> MaterialTheme.typography.h6.toSpanStyle()
            else -> error("Unknown header type: ${block.type}")
        }

        // childOf returns null when the token is absent, so returning early draws nothing for a
        // heading that lacks its marker or its text.
        val start = block.childOf(MarkdownTokenTypes.ATX_HEADER) ?: return
        val content = block.childOf(MarkdownTokenTypes.ATX_CONTENT) ?: return

        // The descriptor is built from the marker token, not the content, so the animation is tied
        // to the heading's start.
        MarkdownAnimatedContent(
            descriptor = MarkdownAnimatedElementDescriptor(start),
            context = context
        ) {
            headerContent(content, context, headerStyle)
        }
    }
}
