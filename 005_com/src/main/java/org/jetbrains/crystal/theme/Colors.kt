/*
 * Provides a Material content color to a composable subtree; the ThemeColor overload resolves its
 * current Color and delegates to the Color overload, which does the providing.
 */
package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor

@Composable
fun WithContentColor(color: ThemeColor, vararg alsoWith: ProvidedValue<*>, content: @Composable() () -> Unit) {
    WithContentColor(color.current, *alsoWith, content = content)
}

@Composable
fun WithContentColor(color: Color, vararg alsoWith: ProvidedValue<*>, content: @Composable() () -> Unit) {
    // Content alpha is set to the color's own alpha, and any alsoWith values are provided in this
    // same call.
    CompositionLocalProvider(
        LocalContentColor provides color,
        LocalContentAlpha provides color.alpha,
        *alsoWith,
        content = content
    )
}
