package com.jetbrains.toolbox.markdown.renderer.code

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.common.code.LanguageManager
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.snap.MarkdownSnapBlock
import com.jetbrains.toolbox.markdown.renderer.animation.typing.MarkdownTypingText
import com.jetbrains.toolbox.markdown.renderer.inline.toMarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.MarkdownTokenTypes

/** The language the fence names after its opening backticks, if it is a known one. */
internal fun MarkdownSkeletonBlock.getLanguageId(): LanguageId? =
  childOf(MarkdownTokenTypes.FENCE_LANG)?.text?.trim()?.let { Languages.Text; LanguageManager.getLanguageId(it.toString()) }

internal object MarkdownCodeFenceUtils {
  /** How far the opening fence is indented. */
  fun getIndent(block: MarkdownSkeletonBlock): Int =
    block.childOf(MarkdownTokenTypes.CODE_FENCE_START)?.text?.takeWhile { it == ' ' }?.length ?: 0

  /** The code lines of [nodes] (the fence's inner children), each without up to [indent] leading spaces. */
  fun getContent(indent: Int, nodes: List<MarkdownSkeletonBlock>): String =
    nodes.filter { it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT || it.type == MarkdownTokenTypes.EOL }
      .dropWhile { it.type == MarkdownTokenTypes.EOL }
      .joinToString("") { it.text }
      .trimEnd('\n')
      .lines()
      .joinToString("\n") { line -> line.drop(line.takeWhile { it == ' ' }.length.coerceAtMost(indent)) }
}

/** This text without its last line when [predicate] holds. */
internal fun String.dropLastLineIf(predicate: () -> Boolean): String =
  if (predicate()) substringBeforeLast('\n', "") else this

/** Above the code: its language and a copy action. */
@Composable
internal fun CodeFenceSelectionContent(languageId: LanguageId?, code: String) {
  val clipboard = LocalClipboardManager.current
  MarkdownCodeFenceCommandPalette(languageId ?: Languages.Text) { clipboard.setText(AnnotatedString(code)) }
}

/** The code itself, typed out (or shown at once) as the caret passes the fence's content lines. */
@Composable
internal fun CodeFenceRowContent(
  languageId: LanguageId?,
  code: String,
  contentNodes: List<MarkdownSkeletonBlock>,
  block: MarkdownSkeletonBlock,
  context: MarkdownRenderingContext
) {
  val lines = contentNodes.filter { it.type == MarkdownTokenTypes.CODE_FENCE_CONTENT }
  if (lines.isEmpty()) return Text(code)
  val range = lines.first().range.first..lines.last().range.last
  when (val animation = context.configuration.animation.animationForOrFail(MarkdownTokenTypes.CODE_FENCE_CONTENT)) {
    is MarkdownElementAnimation.Typing -> MarkdownTypingText(AnnotatedString(code).toMarkdownRenderedText(), block.finished, range, context, animation)
    else -> MarkdownSnapBlock(range, context) { Text(code) }
  }
}

/** The copy button's label: whether the code has just been copied. */
@Composable
internal fun copiedButtonLabel(hasCopied: Boolean) {
  Text(if (hasCopied) "Copied" else "Copy")
}

/** The language's name, as the palette shows it. */
@Composable
internal fun LanguageId.zebraContent() {
  Text(name)
}
