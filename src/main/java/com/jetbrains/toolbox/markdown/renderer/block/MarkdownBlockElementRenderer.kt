package com.jetbrains.toolbox.markdown.renderer.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedContent
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedElementDescriptor
import com.jetbrains.toolbox.markdown.renderer.animation.MarkdownAnimatedText
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownInlineElementProcessor
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock
import com.jetbrains.toolbox.markdown.skeleton.childOf
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/** A renderer for the blocks of the given element types. */
abstract class MarkdownBlockElementRenderer(private vararg val elementTypes: IElementType) : MarkdownBlockRenderer {
  fun isApplicable(block: MarkdownSkeletonBlock): Boolean = block.type in elementTypes
}

/** The whole document: its blocks one under another. */
internal object MarkdownFileRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.MARKDOWN_FILE) {
  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    RenderBlockColumn(block.children.filterStructuralBlocks(), context)
  }
}

/** A paragraph: its inline content as one animated text. */
internal object MarkdownBlockParagraphRenderer : MarkdownBlockElementRenderer(MarkdownElementTypes.PARAGRAPH) {
  @Composable
  override fun Visit(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
    MarkdownAnimatedText(MarkdownAnimatedElementDescriptor(block), context, MarkdownInlineElementProcessor.Process(block.children))
  }
}

/** Without the line breaks and white space between blocks. */
fun List<MarkdownSkeletonBlock>.filterStructuralBlocks(): List<MarkdownSkeletonBlock> =
  filter { it.type != MarkdownTokenTypes.EOL && it.type != MarkdownTokenTypes.WHITE_SPACE }

/** [blocks] one under another, a [BlockSpacer] between each two. */
@Composable
fun RenderBlockColumn(blocks: List<MarkdownSkeletonBlock>, context: MarkdownRenderingContext) {
  Column {
    blocks.forEachIndexed { index, block ->
      MarkdownBlockRenderer.Default.Visit(block, context)
      BlockSpacer(block, blocks.getOrNull(index + 1), context)
    }
  }
}

/** The gap after [block] when [next] follows it (smaller in a compact context). */
@Composable
fun BlockSpacer(block: MarkdownSkeletonBlock, next: MarkdownSkeletonBlock?, context: MarkdownRenderingContext) {
  if (next != null) Spacer(Modifier.height(if (context.compact) 0.5.unit else 1.unit))
}

/** A block quote's content: its marker as the side bar, the other children in a compact column. */
@Composable
internal fun blockQuoteChildren(block: MarkdownSkeletonBlock, context: MarkdownRenderingContext) {
  block.childOf(MarkdownTokenTypes.BLOCK_QUOTE)?.also { blockQuote ->
    MarkdownAnimatedContent(MarkdownAnimatedElementDescriptor(blockQuote), context) {
      VerticalBar(Modifier)
    }
  }
  RenderBlockColumn(block.children.filterNot { it.type == MarkdownTokenTypes.BLOCK_QUOTE }, context.withCompact())
}

/** The side bar of a block quote, as tall as the row. */
@Composable
fun VerticalBar(modifier: Modifier) {
  Box(modifier.width(0.25.unit).fillMaxHeight().background(CrystalPalette.General.tertiaryText.current))
}

/** A horizontal rule. */
@Composable
fun MarkdownDivider() {
  Box(Modifier.fillMaxWidth().height(1.dp).background(CrystalPalette.General.tertiaryText.current))
}
