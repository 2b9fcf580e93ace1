/*
 * Renders ordered and unordered Markdown lists as a column of animated items. Each item is a
 * horizontal row that holds a marker and the item's remaining blocks. Items are first narrowed to
 * LIST_ITEM children and then passed through filterStructuralBlocks. Each item is followed by a
 * BlockSpacer sized against the item after it.
 */
package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedLayout
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.inline.toMarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import com.jetbrains.toolbox.markdown.skeleton.childrenNotOf
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal object MarkdownListRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.ORDERED_LIST, MarkdownElementTypes.UNORDERED_LIST) {
  @Composable
  override fun Visit(
    block: MarkdownSkeletonBlock,
    context: MarkdownRenderingContext
  ) {
    // Only LIST_ITEM children become rows; any other child of the list block is dropped here.
    val children = block.children.filter { it.type == MarkdownElementTypes.LIST_ITEM }
    MarkdownAnimatedLayout(
      block,
      context
    ) {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val finalChildren = children.filterStructuralBlocks()
        // index counts positions after both filters, so it sets the numbering and the lookup of
        // the following item.
        finalChildren.forEachIndexed { index, child ->
          val next = finalChildren.getOrNull(index + 1)
          MarkdownAnimatedLayout(
            child,
            context
          ) {
            HorizontalZebra(1.unit) {
              val prefixKind = arrayOf<IElementType>(MarkdownTokenTypes.LIST_BULLET, MarkdownTokenTypes.LIST_NUMBER)
              // An item with neither a bullet nor a number token gets no marker box.
              child.childOf(*prefixKind)?.let { prefix ->
                Box(modifier = Modifier.padding(start = 0.5.unit)) {
                  val ordered = block.type == MarkdownElementTypes.ORDERED_LIST
                  val bullet = when {
                    // The label comes from the position, not the source token, so a list written
                    // starting at 5 still renders "1.", "2.", and the third kept item shows "3.".
                    ordered -> "${index + 1}."
                    else -> "\u2022"
                  }

                  MarkdownAnimatedText(
                    MarkdownAnimatedElementDescriptor(prefix),
                    context,
                    buildAnnotatedString { append(bullet) }.toMarkdownRenderedText()
                  )
                }
              }

              // Marker tokens are excluded so the marker is not rendered a second time as content.
              val content = child.childrenNotOf(*prefixKind).filterStructuralBlocks()
              // Item content is rendered with the compact variant of the context.
              val narrowerContext = context.withCompact()
              RenderBlockColumn(content, narrowerContext)
            }
          }
          BlockSpacer(child, next, context)
        }
      }
    }
  }

}
