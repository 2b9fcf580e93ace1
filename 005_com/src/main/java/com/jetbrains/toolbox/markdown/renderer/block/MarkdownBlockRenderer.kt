/*
 * Routes a skeleton block to the first renderer whose isApplicable check accepts it. Blocks that
 * no renderer claims are treated as plain containers, and the dispatcher recurses into their
 * structural children.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.code.MarkdownBlockCodeFenceRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

internal sealed interface MarkdownBlockRenderer {
    object Default : MarkdownBlockRenderer {
        @Composable
        fun Visit(
            block: MarkdownSkeletonBlock,
            context: MarkdownRenderingContext,
        ) {
            // Only the first matching branch runs, so if two renderers accepted the same block,
            // the earlier one would handle it.
            when {
                MarkdownFileRenderer.isApplicable(block) -> MarkdownFileRenderer.Visit(block, context)
                MarkdownBlockParagraphRenderer.isApplicable(block) -> MarkdownBlockParagraphRenderer.Visit(block, context)
                MarkdownBlockQuoteRenderer.isApplicable(block) -> MarkdownBlockQuoteRenderer.Visit(block, context)
                MarkdownBlockCodeFenceRenderer.isApplicable(block) -> MarkdownBlockCodeFenceRenderer.Visit(block, context)
                MarkdownListRenderer.isApplicable(block) -> MarkdownListRenderer.Visit(block, context)
                MarkdownHorizontalRuleRenderer.isApplicable(block) -> MarkdownHorizontalRuleRenderer.Visit(block, context)
                MarkdownHeaderRenderer.isApplicable(block) -> MarkdownHeaderRenderer.Visit(block, context)
                else -> {
                    // The fallback visits only the children that filterStructuralBlocks keeps, so
                    // a block with no such children renders nothing.
                    for (child in block.children.filterStructuralBlocks()) {
                        Visit(child, context)
                    }
                }
            }
        }
    }
}
