package com.jetbrains.toolbox.markdown.renderer.animation.caret

import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

/** How far into the markdown source the animated rendering has got: text before [offset] is shown. */
data class MarkdownCaret(val offset: Int) : Comparable<MarkdownCaret> {
  override fun compareTo(other: MarkdownCaret): Int = offset.compareTo(other.offset)
  operator fun compareTo(other: Int): Int = offset.compareTo(other)

  companion object {
    val INITIAL = MarkdownCaret(0)
  }
}

val Int.caret: MarkdownCaret get() = MarkdownCaret(this)

operator fun IntRange.contains(caret: MarkdownCaret): Boolean = caret.offset in this

/** The source length the block covers. */
val MarkdownSkeletonBlock.length: Int get() = range.last + 1

/** Visits the block and its descendants in order until [visitor] returns false; false if it did. */
fun MarkdownSkeletonBlock.visit(visitor: (MarkdownSkeletonBlock) -> Boolean): Boolean =
  visitor(this) && children.all { it.visit(visitor) }

/** The caret the configured tracker moves [caret] to over this tree (the same caret when it stays). */
fun MarkdownSkeletonBlock.installCaret(configuration: MarkdownConfiguration, caret: MarkdownCaret): MarkdownCaret =
  configuration.animation.tracker.update(caret, this, configuration) ?: caret
