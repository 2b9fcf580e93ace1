/*
 * Bundles markdown configuration, generation speed, a Compose-observable caret state starting at
 * MarkdownCaret.INITIAL, and a compact flag into one value handed to renderers.
 */
package com.jetbrains.toolbox.markdown.renderer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.common.ai.TextGenerationSpeed
import com.jetbrains.toolbox.markdown.configuration.MarkdownConfiguration
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaret

/**
 * Carrier of configuration, settings, and shared state for markdown renderers.
 */
data class MarkdownRenderingContext(
    val configuration: MarkdownConfiguration,
    val speed: TextGenerationSpeed,
    val caret: MutableState<MarkdownCaret> = mutableStateOf(MarkdownCaret.INITIAL),
    val compact: Boolean = false
) {
    /**
     * The data-class copy is shallow, so the compact context shares the original's caret
     * MutableState and both see the same caret updates.
     */
    fun withCompact(): MarkdownRenderingContext =
        copy(compact = true)
}
