/*
 * Renders a Markdown fenced code block inside an animated container keyed on its opening fence
 * token. It splits the block's children into that start token and the remaining content nodes. It
 * then derives the language id and the de-indented code once per block, dropping the last line
 * until the block is marked finished. The result is a clipped column that stacks a non-selectable
 * part built from the language and code above a horizontally scrollable row that draws the code in
 * the code font style.
 */
package com.jetbrains.toolbox.markdown.renderer.code

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.common.code.LanguageId
import com.jetbrains.toolbox.markdown.MarkdownCodeFontStyle
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.block.MarkdownBlockElementRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import com.jetbrains.toolbox.markdown.skeleton.childrenNotOf
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.LocalSmoothScrollingDirection
import org.jetbrains.crystal.SmoothScrollingDirection
import org.jetbrains.crystal.geometry.unit

internal object MarkdownBlockCodeFenceRenderer : MarkdownBlockElementRenderer(elementTypes = arrayOf(MarkdownElementTypes.CODE_FENCE)) {
  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    // The opening fence token is required here because it identifies this block to the animation
    // descriptor below.
    val codeFenceStart = block.childOf(MarkdownTokenTypes.CODE_FENCE_START)!!
    // Every child except the opening and closing fence tokens; the same list feeds both the text
    // extraction and the row renderer.
    val codeFenceContent = block.childrenNotOf(
      MarkdownTokenTypes.CODE_FENCE_START,
      MarkdownTokenTypes.CODE_FENCE_END
    )

    MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(codeFenceStart), context) {
      // The language and text are recomputed only when the block key changes, not on every
      // recomposition inside the animation.
      val (languageId, code) = remember(block) {
        val languageId: LanguageId? = block.getLanguageId()
        val indent = MarkdownCodeFenceUtils.getIndent(block)

        // Lines are de-indented by the fence's own indent; while the block is unfinished the last
        // line is withheld, and it appears once the block is finished.
        languageId to MarkdownCodeFenceUtils.getContent(indent, codeFenceContent).dropLastLineIf { !block.finished }
      }

      Column(
        modifier = Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(1.unit)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // Whatever this part draws is kept out of the surrounding text selection.
        DisableSelection {
          CodeFenceSelectionContent(languageId, code)
        }

        val smoothScrollingDirection = LocalSmoothScrollingDirection.current
        // Horizontal scrolling is disabled while an outer container scrolls vertically
        val horizontalScrollEnabled = smoothScrollingDirection != SmoothScrollingDirection.Vertical
        // The top padding is half the side and bottom padding, and the island colour is painted
        // inside the scroll area so it moves with the code.
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(
              state = rememberScrollState(),
              enabled = horizontalScrollEnabled
            )
            .background(LocalIslandColor.current.current)
            .padding(start = 1.5.unit, top = 0.75.unit, end = 1.5.unit, bottom = 1.5.unit),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top
        ) {
          // The code font applies only to the row content, not to the non-selectable part above
          // it.
          CompositionLocalProvider(LocalTextStyle provides MarkdownCodeFontStyle) {
            CodeFenceRowContent(
              languageId = languageId,
              code = code,
              contentNodes = codeFenceContent,
              block = block,
              context = context
            )
          }
        }
      }
    }
  }
}
