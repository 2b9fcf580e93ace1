/*
 * Renders an autolink by using the block's raw text both as the visible text and as the link
 * annotation's URL, with no inline content.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink

import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

import org.intellij.markdown.MarkdownElementTypes

internal object MarkdownInlineAutolinkElementProcessor : MarkdownInlineElementTypeProcessor(MarkdownElementTypes.AUTOLINK) {
    @Composable
    override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
        val url = block.text.toString()
        val content = buildAnnotatedString {
            withLink(LinkAnnotation.Url(url)) { append(url) }
        }
        // The empty map means no inline placeholders are attached.
        return toMarkdownRenderedText(content, emptyMap())
    }
}
