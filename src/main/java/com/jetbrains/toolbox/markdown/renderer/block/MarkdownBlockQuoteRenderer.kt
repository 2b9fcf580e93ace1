/*
 * Renders a block quote only after the parser marks it finished, placing its children in an
 * animated layout. HorizontalZebra, given 1.unit and a height fixed to the minimum intrinsic
 * height of its content, wraps blockQuoteChildren, so the quote's height follows its contents.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.MarkdownElementTypes.BLOCK_QUOTE
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

object MarkdownBlockQuoteRenderer : MarkdownBlockElementRenderer(
    BLOCK_QUOTE
) {
    @Composable
    override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
        // Unfinished quotes are not rendered yet
        if (!block.finished) {
            return
        }
        MarkdownAnimatedLayout(
            block = block,
            context = context
        ) {
            // IntrinsicSize.Min makes the row measure its children first and take the smallest
            // height that fits them.
            HorizontalZebra(
                1.unit,
                Modifier.height(IntrinsicSize.Min)
            ) {
                blockQuoteChildren(block, context)
            }
        }
    }
}
