/*
 * Holds inline markdown as an AnnotatedString together with the inline content its placeholders
 * refer to, and turns skeleton blocks of chosen element types into that form. The style processor
 * renders a block's children through MarkdownInlineElementProcessor.Process and wraps the result
 * in italic, bold or line-through. The code-span processor takes the raw text of the non-backtick
 * children and sets it in the monospace font. Pieces are combined with append, which concatenates
 * the strings and merges the content maps.
 */
package com.jetbrains.toolbox.markdown.renderer.inline

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.jetbrains.crystal.theme.monospaceFontFamily

/** Inline markdown rendered to text, with the inline content its placeholders name. */
data class MarkdownRenderedText(
  val annotatedString: AnnotatedString = AnnotatedString(""),
  val inlineTextContent: Map<String, InlineTextContent> = emptyMap(),
) {
  /**
   * Map plus map lets the argument win on a shared key: appending {"img" to B} to {"img" to A}
   * keeps B.
   */
  fun append(annotatedString: AnnotatedString, inlineTextContent: Map<String, InlineTextContent>): MarkdownRenderedText =
    MarkdownRenderedText(this.annotatedString + annotatedString, this.inlineTextContent + inlineTextContent)
}

fun toMarkdownRenderedText(content: AnnotatedString, inlineTextContent: Map<String, InlineTextContent>): MarkdownRenderedText =
  MarkdownRenderedText(content, inlineTextContent)

/**
 * Plain text with no inline content attached.
 */
fun AnnotatedString.toMarkdownRenderedText(): MarkdownRenderedText = MarkdownRenderedText(this)

/** Markup tokens (emphasis and code-span delimiters) that are never drawn as text. */
internal val BAN_ELEMENTS: Set<IElementType> = setOf(MarkdownTokenTypes.EMPH, MarkdownTokenTypes.BACKTICK, GFMTokenTypes.TILDE)

/** A processor for the blocks of the given types. */
internal abstract class MarkdownInlineElementTypeProcessor(private vararg val types: IElementType) : MarkdownInlineElementProcessor {
  // Matches only the element types given to the constructor; with none given, no block matches.
  override fun isApplicable(block: MarkdownSkeletonBlock): Boolean = block.type in types
}

/** Emphasis, strong emphasis and strikethrough: the children in the matching style. */
internal object MarkdownInlineStyleElementProcessor : MarkdownInlineElementTypeProcessor(
  MarkdownElementTypes.EMPH, MarkdownElementTypes.STRONG, GFMElementTypes.STRIKETHROUGH
) {
  @Composable
  override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
    // The else branch is reached only for STRIKETHROUGH, given that isApplicable was checked
    // first.
    val style = when (block.type) {
      MarkdownElementTypes.EMPH -> SpanStyle(fontStyle = FontStyle.Italic)
      MarkdownElementTypes.STRONG -> SpanStyle(fontWeight = FontWeight.Bold)
      else -> SpanStyle(textDecoration = TextDecoration.LineThrough)
    }
    // Children are rendered recursively, so the outer style below also covers spans the children
    // already styled, giving bold italic for emphasis nested in strong.
    val (text, inline) = MarkdownInlineElementProcessor.Process(block.children)
    // The children's inline content is passed on unchanged.
    return toMarkdownRenderedText(buildAnnotatedString { withStyle(style) { append(text) } }, inline)
  }
}

/** A code span: its text between the backticks, in the monospace font. */
internal object MarkdownInlineCodeElementProcessor : MarkdownInlineElementTypeProcessor(MarkdownElementTypes.CODE_SPAN) {
  @Composable
  override fun Process(block: MarkdownSkeletonBlock): MarkdownRenderedText {
    // Only the backtick delimiter leaves are dropped and the rest is joined as source text, so for
    // `x+1` this gives x+1 with its inner spaces kept.
    val code = block.children.filter { it.type != MarkdownTokenTypes.BACKTICK }.joinToString("") { it.text }
    // Markup inside a code span is not interpreted, and the span brings no inline content.
    return toMarkdownRenderedText(buildAnnotatedString { withStyle(SpanStyle(fontFamily = monospaceFontFamily)) { append(code) } }, emptyMap())
  }
}
