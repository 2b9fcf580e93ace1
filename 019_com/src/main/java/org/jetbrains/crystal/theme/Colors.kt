/*
 * Provides a single color to Material content so that content color and content alpha always come
 * from that one color, optionally together with extra composition-local values. The theme-color
 * overload reads the color's current value and delegates to the plain-color overload.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor

/**
 * Reads color.current during composition and spreads the extra values through unchanged.
 */
@Composable
fun WithContentColor(color: ThemeColor, vararg alsoWith: ProvidedValue<*>, content: @Composable () -> Unit) = WithContentColor(color.current, *alsoWith, content = content)

/**
 * Content alpha is the color's own alpha, so a color with alpha 0.5 gives content alpha 0.5; the
 * extra values are listed after the two content locals.
 */
@Composable
fun WithContentColor(color: Color, vararg alsoWith: ProvidedValue<*>, content: @Composable () -> Unit) = CompositionLocalProvider(
    LocalContentColor provides color,
    LocalContentAlpha provides color.alpha,
    *alsoWith,
    content = content
)
