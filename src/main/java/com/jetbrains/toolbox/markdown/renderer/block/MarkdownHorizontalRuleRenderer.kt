/*
 * Draws a thematic break as a divider inside the animated container, with the horizontal-rule
 * block itself used to build the animation descriptor.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownTokenTypes

/**
 * Registered for the single HORIZONTAL_RULE token type, so no per-type style choice is needed.
 */
internal object MarkdownHorizontalRuleRenderer : MarkdownBlockElementRenderer(
    MarkdownTokenTypes.HORIZONTAL_RULE
) {
    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // The block's text is never read; the block only feeds the descriptor.
        MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(block), context) {
            MarkdownDivider()
        }
    }
}
