/*
 * Picks how a markdown element appears from the animation configured for its descriptor's type,
 * wrapping block content or text in a snap, fade or typing presenter. The layout gates compose
 * their child only once the caret has reached the element's range start, so elements appear in
 * caret order.
 */
package com.jetbrains.toolbox.markdown.renderer.animation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.fade.MarkdownFadeInBlock
import com.jetbrains.toolbox.markdown.renderer.animation.snap.MarkdownSnapBlock
import com.jetbrains.toolbox.markdown.renderer.animation.typing.MarkdownTypingText
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownRenderedText
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

@Composable
fun MarkdownAnimatedContent(
  descriptor: MarkdownAnimatedElementDescriptor,
  context: MarkdownRenderingContext,
  content: @Composable ColumnScope.() -> Unit
) {
  // Any animation other than Snap or Fade, for example Typing, reaches the else branch, and
  // error() throws IllegalStateException.
  val animation = context.configuration.animation.animationForOrFail(descriptor.type)
  when (animation) {
    is MarkdownElementAnimation.Snap -> MarkdownSnapBlock(descriptor.range, context) { Column { content() } }

    is MarkdownElementAnimation.Fade -> MarkdownFadeInBlock(descriptor.range, animation, context) {
      Column { content() }
    }

    else -> error("Unsupported animation: $animation")
  }
}

@Composable
fun MarkdownAnimatedText(
  descriptor: MarkdownAnimatedElementDescriptor,
  context: MarkdownRenderingContext,
  content: MarkdownRenderedText
) {
  // Snap and Fade draw the destructured text and inline content, while Typing receives the whole
  // rendered value.
  val (text, inlineTextContent) = content
  val animation = context.configuration.animation.animationForOrFail(descriptor.type)

  when (animation) {
    is MarkdownElementAnimation.Snap -> MarkdownSnapBlock(descriptor.range, context) {
      Text(text = text, inlineContent = inlineTextContent)
    }

    is MarkdownElementAnimation.Fade -> {
      MarkdownFadeInBlock(descriptor.range, animation, context) {
        Text(text = text, inlineContent = inlineTextContent)
      }
    }

    is MarkdownElementAnimation.Typing -> MarkdownTypingText(
      rendered = content,
      isFinished = descriptor.finished,
      range = descriptor.range,
      context = context,
      animation = animation
    )
  }

}

@Composable
fun MarkdownAnimatedLayout(
  descriptor: MarkdownAnimatedElementDescriptor,
  context: MarkdownRenderingContext,
  layout: @Composable () -> Unit
) {
  // Reading caret.value subscribes to caret changes. With caret offset 10 and range start 12
  // nothing is composed; once the offset reaches 12 the layout appears.
  if (context.caret.value.offset >= descriptor.range.start) {
    layout()
  }
}

@Composable
fun MarkdownAnimatedLayout(
  block: MarkdownSkeletonBlock,
  context: MarkdownRenderingContext,
  layout: @Composable (MarkdownAnimatedElementDescriptor) -> Unit
) {
  // The same descriptor instance gates the layout and is handed to it.
  val descriptor = MarkdownAnimatedElementDescriptor(block)
  MarkdownAnimatedLayout(descriptor, context) {
    layout(descriptor)
  }
}
