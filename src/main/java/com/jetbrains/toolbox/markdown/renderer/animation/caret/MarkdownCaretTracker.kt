package com.jetbrains.toolbox.markdown.renderer.animation.caret

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

interface MarkdownCaretTracker {

  fun update(caret: MarkdownCaret, root: MarkdownSkeletonBlock, configuration: MarkdownConfiguration): MarkdownCaret?

  companion object {

    @Composable
    fun Install(
      context: MarkdownRenderingContext,
      root: MarkdownSkeletonBlock
    ) {
      val caretDelegate = context.caret
      var caret by caretDelegate
      // Keyed on the caret, so each value written back relaunches the effect with the new
      // position.
      LaunchedEffect(caret) {
        caret = root.installCaret(context.configuration, caret)
      }
    }

  }

  object Default : MarkdownCaretTracker {

    override fun update(
      caret: MarkdownCaret,
      root: MarkdownSkeletonBlock,
      configuration: MarkdownConfiguration
    ): MarkdownCaret? {
      var newCaret = caret
      root.visit { block ->
        if (newCaret < block.range.start) return@visit false
        if (newCaret > block.range.endInclusive) return@visit true
        val animation = configuration.animation.animationForOrNull(block.type)
        // if the caret is at the beginning of an animated element, it stays there
        if (newCaret == block.range.start.caret && animation != null) return@visit false
        if (block is MarkdownSkeletonBlock.Leaf) {
          if (animation == null) {
            // if the caret is in the middle of the element and it is not animating, skip it
            newCaret = (block.range.endInclusive + 1).caret
            return@visit true
          }
          if (newCaret in block.range) error("Unexpected situation for $block")
        }
        return@visit true
      }
      // Null means the caret did not move, so callers can tell "no change" apart from a new
      // position.
      return if (newCaret != caret) newCaret else null
    }

  }

  object Snap : MarkdownCaretTracker {

    /**
     * Always jumps to the full length and never returns null, even when already there.
     */
    override fun update(
      caret: MarkdownCaret,
      root: MarkdownSkeletonBlock,
      configuration: MarkdownConfiguration
    ): MarkdownCaret? = MarkdownCaret(root.length)

  }

}
