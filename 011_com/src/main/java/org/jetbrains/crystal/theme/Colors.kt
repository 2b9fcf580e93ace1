package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.ThemeColor

/**
 * Delegates to the Color overload using the ThemeColor's current value.
 */
@Composable
fun WithContentColor(
    color: ThemeColor,
    vararg alsoWith: ProvidedValue<*>,
    content: @Composable () -> Unit
) = WithContentColor(
    color = color.current,
    alsoWith = alsoWith,
    content = content
)

/**
 * Content alpha is set from the color's own alpha, so Material content that applies
 * LocalContentAlpha shows the color as given.
 */
@Composable
fun WithContentColor(
    color: Color,
    vararg alsoWith: ProvidedValue<*>,
    content: @Composable () -> Unit
) = CompositionLocalProvider(
    LocalContentColor provides color,
    LocalContentAlpha provides color.alpha,
    *alsoWith,
    content = content
)
