package com.jetbrains.toolbox.markdown.renderer.animation.typing

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.markdown.configuration.MarkdownElementAnimation
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.passCaret
import com.jetbrains.toolbox.markdown.renderer.animation.reached
import com.jetbrains.toolbox.markdown.renderer.inline.MarkdownRenderedText
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Types [rendered] out once the caret reaches [range]: each tick shows as many more characters as the
 * generation speed gives; when all is shown and the element [isFinished], the caret moves past it.
 */
@Composable
fun MarkdownTypingText(
  rendered: MarkdownRenderedText,
  isFinished: Boolean,
  range: IntRange,
  context: MarkdownRenderingContext,
  animation: MarkdownElementAnimation.Typing
) {
  if (!context.reached(range)) return
  val text = rendered.annotatedString
  var shown by remember(range.first) { mutableStateOf(0) }
  LaunchedEffect(range.first, text.length, isFinished) {
    val tick = context.configuration.animation.tick
    while (shown < text.length) {
      delay(tick)
      shown = (shown + max(1, animation.charactersPer(tick, context.speed).roundToInt())).coerceAtMost(text.length)
    }
    if (isFinished) context.passCaret(range)
  }
  Text(text = text.subSequence(0, shown.coerceAtMost(text.length)), inlineContent = rendered.inlineTextContent)
}
