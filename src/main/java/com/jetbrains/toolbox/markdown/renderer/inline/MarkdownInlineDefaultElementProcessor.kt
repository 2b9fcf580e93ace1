/*
 * Fallback inline processor that copies a leaf's text unstyled; it is last in the processor chain.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.buildAnnotatedString

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

internal object MarkdownInlineDefaultElementProcessor : MarkdownInlineElementProcessor {
    override fun isApplicable(block: MarkdownSkeletonBlock): Boolean {
        // Container blocks are refused so the chain falls back to rendering their children.
        return block is MarkdownSkeletonBlock.Leaf && block.type !in BAN_ELEMENTS
    }

    @Composable
    override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
        val content = buildAnnotatedString {
            // Re-checked so a direct call with a refused block yields empty text.
            if (isApplicable(block)) {
                append(block.text)
            }
        }
        return toMarkdownRenderedText(content, emptyMap())
    }
}
