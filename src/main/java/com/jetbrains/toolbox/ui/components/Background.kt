/*
 * Lets screens swap the backdrop drawn behind window content. One mutable state is shared through
 * a composition local. WithBackground reads it and draws the current background when effects are
 * enabled. BackgroundEffect and DefaultGradientBackgroundEffect write to it while they stay in
 * composition and put the previous value back when they leave.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects

import org.jetbrains.crystal.LocalIslandColor as localIslandColor
import org.jetbrains.crystal.theme.CrystalPalette

/** What is drawn behind a window's content, and the colour the window itself is filled with. */
interface Background {
    @Composable
    fun render(modifier: Modifier)

    @Composable
    fun windowBackground(): Color
}

val LocalBackground: ProvidableCompositionLocal<MutableState<Background>> = compositionLocalOf { mutableStateOf<Background>(GradientBackground(unknownBackgroundColors.fromPluginColors())) }

@Composable
fun WithBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        if (LocalShowBackgroundEffects.current) {
            val bg by LocalBackground.current
            // Keying on the class drops the old render's remembered state whenever a background of
            // a different type takes over; swapping between two of the same type keeps it.
            key(bg.javaClass) {
                bg.render(Modifier.fillMaxSize())
            }
        }
        CompositionLocalProvider(localIslandColor provides CrystalPalette.General.islandBackground) {
            content()
        }
    }
}

/**
 * Sets the given background for this composition while it is active, restoring the previous one on dispose.
 */
@Composable
fun BackgroundEffect(background: Background) {
    val state = LocalBackground.current
    // When the background argument changes, the old onDispose runs first and restores the earlier
    // value, so nested effects unwind in reverse order.
    DisposableEffect(background) {
        val previous = state.value
        state.value = background
        onDispose {
            state.value = previous
        }
    }
}

/**
 * Sets a default gradient background for the given colors.
 */
@Composable
fun DefaultGradientBackgroundEffect(colors: BackgroundColors) {
    // Keeping the same instance while colors are equal stops BackgroundEffect's key from changing
    // and re-running the effect on every recomposition.
    val background = remember(colors) {
        GradientBackground(colors.fromPluginColors())
    }
    BackgroundEffect(background)
}
