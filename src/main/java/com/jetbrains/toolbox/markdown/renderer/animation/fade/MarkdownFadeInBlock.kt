/*
 * Fades a markdown block in once the animated caret reaches it. The caret is moved past the block
 * only after the fade ends, so blocks starting later stay hidden until then.
 */
package com.jetbrains.toolbox.markdown.renderer.animation.fade

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.passCaret
import com.jetbrains.toolbox.markdown.renderer.animation.reached

/** Fades [content] in over the animation's duration once the caret reaches [range], then moves the caret past it. */
@Composable
fun MarkdownFadeInBlock(
  range: IntRange,
  animation: MarkdownElementAnimation.Fade,
  context: MarkdownRenderingContext,
  content: @Composable () -> Unit
) {
  // Returning here means nothing is composed or remembered for the block before the caret reaches
  // it.
  if (!context.reached(range)) return
  // Keyed on the block's start offset, so the opacity survives recompositions and resets only when
  // that offset changes.
  val alpha = remember(range.first) { Animatable(0f) }
  LaunchedEffect(range.first) {
    alpha.animateTo(1f, tween(animation.duration.inWholeMilliseconds.toInt()))
    // This runs only after animateTo completes. If the effect is cancelled first, the caret stays
    // where it is.
    context.passCaret(range)
  }
  Box(Modifier.alpha(alpha.value)) { content() }
}
