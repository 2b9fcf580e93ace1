/*
 * Renders a markdown skeleton tree as a composable under the paragraph text style. It keeps one
 * caret state across recompositions and bundles it with the configuration and generation speed
 * into a rendering context. That same context goes to both the caret tracker and the default block
 * renderer.
 */
package com.jetbrains.toolbox.markdown

import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.renderer.MarkdownRenderingContext
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaret
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaretTracker
import com.jetbrains.toolbox.markdown.renderer.block.MarkdownBlockRenderer
import com.jetbrains.toolbox.markdown.skeleton.MarkdownSkeletonBlock

@Composable
fun MarkdownText(root: MarkdownSkeletonBlock, speed: TextGenerationSpeed, configuration: MarkdownConfiguration) {
    // remember keeps this state across recompositions; without it the caret would reset to INITIAL
    // every time the function reran.
    val caretState = remember { mutableStateOf(MarkdownCaret.INITIAL) }
    // The context is rebuilt on each recomposition but wraps the same remembered caret state, so
    // tracker and renderer share one caret.
    val context = MarkdownRenderingContext(
        configuration = configuration,
        speed = speed,
        caret = caretState,
    )

    CompositionLocalProvider(LocalTextStyle provides MarkdownParagraphTextStyle) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            MarkdownCaretTracker.Install(context, root)
            MarkdownBlockRenderer.Default.Visit(root, context)
        }
    }
}
