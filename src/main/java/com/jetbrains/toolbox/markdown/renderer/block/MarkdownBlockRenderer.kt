/*
 * Sends each skeleton block to the first renderer whose isApplicable accepts it, checking the
 * file, paragraph, quote, code fence, list, horizontal rule and heading renderers in that order. A
 * block no renderer claims is not drawn itself; instead, each child kept by filterStructuralBlocks
 * goes through the same dispatch, so known blocks nested in an unknown container still render.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.code.MarkdownBlockCodeFenceRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

interface MarkdownBlockRenderer {
    @Composable
    fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext)

    object Default : MarkdownBlockRenderer {
        @Composable
        override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
            // If two renderers accept the same block, the earlier branch wins and the later ones
            // are never consulted.
            when {
                MarkdownFileRenderer.isApplicable(block) -> MarkdownFileRenderer.Visit(block, context)
                MarkdownBlockParagraphRenderer.isApplicable(block) -> MarkdownBlockParagraphRenderer.Visit(
                    block,
                    context
                )
                MarkdownBlockQuoteRenderer.isApplicable(block) -> MarkdownBlockQuoteRenderer.Visit(block, context)
                MarkdownBlockCodeFenceRenderer.isApplicable(block) -> MarkdownBlockCodeFenceRenderer.Visit(block, context)
                MarkdownListRenderer.isApplicable(block) -> MarkdownListRenderer.Visit(block, context)
                MarkdownHorizontalRuleRenderer.isApplicable(block) -> MarkdownHorizontalRuleRenderer.Visit(block, context)
                MarkdownHeaderRenderer.isApplicable(block) -> MarkdownHeaderRenderer.Visit(block, context)
                else -> block.children.filterStructuralBlocks().forEach {
                    Visit(it, context)
                }
            }
        }
    }
}
