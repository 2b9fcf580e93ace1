package com.jetbrains.toolbox.markdown.renderer.animation.snap

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.passCaret
import com.jetbrains.toolbox.markdown.renderer.animation.reached

/** Shows [content] at once when the caret reaches [range], and moves the caret past it. */
@Composable
fun MarkdownSnapBlock(range: IntRange, context: MarkdownRenderingContext, content: @Composable () -> Unit) {
  if (!context.reached(range)) return
  content()
  SideEffect { context.passCaret(range) }
}
