/*
 * Renders an inline Markdown link as a clickable annotation, taking the destination and label from
 * the block's child nodes.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf

import org.intellij.markdown.MarkdownElementTypes

internal object MarkdownInlineLinkElementProcessor : MarkdownInlineElementTypeProcessor(MarkdownElementTypes.INLINE_LINK) {

    @Composable
    override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
        // With no destination child the URL is empty.
        val url = block.childOf(MarkdownElementTypes.LINK_DESTINATION)?.text?.toString().orEmpty()
        // Link text covers its brackets; missing or blank text falls back to the URL.
        val text = block.childOf(MarkdownElementTypes.LINK_TEXT)?.text?.toString()?.removeSurrounding("[", "]")?.takeIf { it.isNotBlank() } ?: url
        // For [Docs](guide.md) this shows Docs and targets guide.md, while a label of [ ] would
        // show guide.md.
        val content = buildAnnotatedString {
            withLink(LinkAnnotation.Url(url)) { append(text) }
        }
        return toMarkdownRenderedText(content, emptyMap())
    }
}
