package com.jetbrains.toolbox.markdown.skeleton

import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

/**
 * A markdown document as a tree of blocks: each block has the parser's element type and the range
 * of the source text it covers; leaves also carry their text.
 */
sealed class MarkdownSkeletonBlock {
  abstract val type: IElementType
  abstract val range: IntRange
  abstract val children: List<MarkdownSkeletonBlock>

  /** The source text the block covers. */
  abstract val text: CharSequence

  /** Whether the block is complete: the text is, or more text follows the block. */
  abstract val finished: Boolean

  class Leaf(
    override val type: IElementType,
    override val range: IntRange,
    override val text: CharSequence,
    override val finished: Boolean,
  ) : MarkdownSkeletonBlock() {
    override val children: List<MarkdownSkeletonBlock> get() = emptyList()
    override fun toString(): String = "Leaf($type, $range)"
  }

  class Node(
    override val type: IElementType,
    override val range: IntRange,
    override val text: CharSequence,
    override val children: List<MarkdownSkeletonBlock>,
    override val finished: Boolean,
  ) : MarkdownSkeletonBlock() {
    override fun toString(): String = "Node($type, $range, ${children.size} children)"
  }
}

/** The first child of one of [types], or null. */
fun MarkdownSkeletonBlock.childOf(vararg types: IElementType): MarkdownSkeletonBlock? =
  children.firstOrNull { it.type in types }

/** The children of none of [types]. */
fun MarkdownSkeletonBlock.childrenNotOf(vararg types: IElementType): List<MarkdownSkeletonBlock> =
  children.filter { it.type !in types }

object MarkdownSkeleton {
  /**
   * Parses [text] (GitHub-flavoured markdown) into its block tree. [isComplete] is false while the
   * text is still being written; the tree then covers what has arrived so far.
   */
  fun parse(text: String, isComplete: Boolean = true): MarkdownSkeletonBlock {
    val root = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text)
    return root.toBlock(text, isComplete)
  }

  private fun ASTNode.toBlock(source: String, isComplete: Boolean): MarkdownSkeletonBlock {
    val range = startOffset until endOffset
    val text = source.subSequence(startOffset, endOffset)
    val finished = isComplete || endOffset < source.length
    return if (children.isEmpty()) {
      MarkdownSkeletonBlock.Leaf(type, range, text, finished)
    } else {
      MarkdownSkeletonBlock.Node(type, range, text, children.map { it.toBlock(source, isComplete) }, finished)
    }
  }
}
