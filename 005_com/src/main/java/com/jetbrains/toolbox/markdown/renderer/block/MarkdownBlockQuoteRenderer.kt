/*
 * Renders a block-quote node once its parse is finished, drawing a vertical side bar beside a
 * column of the quoted content. The quote-marker child token supplies the bar, and all other
 * children are passed on as a compact column. Both sit inside animated wrappers, so the bar and
 * the content animate with the surrounding layout.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

object MarkdownBlockQuoteRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.BLOCK_QUOTE) {
    @Composable
    override fun Visit(
        block: MarkdownSkeletonBlock,
        context: MarkdownRenderingContext,
    ) {
        // An unfinished block renders nothing, so a quote appears only after its parse is
        // complete.
        if (!block.finished) return
        MarkdownAnimatedLayout(block, context) {
            // Min intrinsic height bounds the row by its children's minimum intrinsic height,
            // giving the bar a definite height to span beside the column.
            HorizontalZebra(1.unit, Modifier.height(IntrinsicSize.Min)) {
                // The quote marker token becomes the side bar; the other children form the quoted column.
                childOf(block, MarkdownTokenTypes.BLOCK_QUOTE)?.also { blockQuote ->
                    MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(blockQuote), context) {
                        VerticalBar(Modifier)
                    }
                }
                // Filtering out the marker keeps it from rendering twice, once as the bar and
                // again inside the column.
                val children = block.children.filterNot { it.type == MarkdownTokenTypes.BLOCK_QUOTE }
                // Quoted content renders with the compact variant of the context.
                RenderBlockColumn(children, context.withCompact())
            }
        }
    }
}
