package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

/**
 * Represents a processor for an inline node in the abstract syntax tree (AST).
 * This processor is responsible for transforming a Markdown inline element into a Compose-friendly UI element.
 */
internal interface MarkdownInlineElementProcessor {
    /**
     * Checks if the processor is applicable for the given node.
     *
     * @param block The skeleton block of the inline element.
     * @return True if the processor can handle the given node, false otherwise.
     */
    fun isApplicable(block: MarkdownSkeletonBlock): Boolean

    /**
     * Processes the given node and transforms it into a Compose-friendly UI element.
     *
     * @param block The skeleton block of the inline element to process.
     * @return The rendered text.
     */
    @Composable
    fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText

    /**
     * Renders children in order through Default and concatenates them; an empty list gives an
     * empty MarkdownRenderedText.
     */
    companion object {
        @Composable
        fun Process(children: List<MarkdownSkeletonBlock>): MarkdownRenderedText {
            return children.fold(MarkdownRenderedText()) { acc, node ->
                Default.Process(node).run {
                    acc.append(annotatedString, inlineTextContent)
                }
            }
        }
    }

    private object Default : MarkdownInlineElementProcessor {
        /**
         * Order matters: the first applicable processor wins, so the leaf fallback must stay last.
         */
        private val processors = listOf(
            MarkdownInlineStyleElementProcessor,
            MarkdownInlineAutolinkElementProcessor,
            MarkdownInlineCodeElementProcessor,
            MarkdownInlineLinkElementProcessor,
            MarkdownInlineDefaultElementProcessor,
        )

        /**
         * BAN_ELEMENTS is excluded here as well as in the individual processors.
         */
        override fun isApplicable(block: MarkdownSkeletonBlock): Boolean {
            return processors.any { it.isApplicable(block) } && block.type !in BAN_ELEMENTS
        }

        @Composable
        override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
            // Without a matching processor, the children are rendered and concatenated.
            return with(processors.firstOrNull { it.isApplicable(block) }) {
                // Recursion continues into children until a processor matches; an unmatched block
                // without children yields empty text.
                this?.Process(block) ?: block.children.fold(MarkdownRenderedText()) { acc, node ->
                    this@Default.Process(node).run { acc.append(annotatedString, inlineTextContent) }
                }
            }
        }
    }
}
