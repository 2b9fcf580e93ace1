package com.jetbrains.toolbox.markdown.renderer.animation

import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaret
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

/** The element an animation runs for: its type (which picks the animation), source range and whether it is complete. */
class MarkdownAnimatedElementDescriptor(block: MarkdownSkeletonBlock) {
  val type = block.type
  val range = block.range
  val finished = block.finished
}

/** Whether the caret has reached the element at [range]. */
internal fun MarkdownRenderingContext.reached(range: IntRange): Boolean = caret.value.offset >= range.first

/** Once an element's animation is done, the caret moves past it (if it stands in it). */
internal fun MarkdownRenderingContext.passCaret(range: IntRange) {
  if (caret.value.offset in range) caret.value = MarkdownCaret(range.last + 1)
}
