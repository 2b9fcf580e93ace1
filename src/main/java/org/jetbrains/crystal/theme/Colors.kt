package org.jetbrains.crystal.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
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

/**
 * The kit theme's colors for callers that read them through one object; [UiColors.borderError] is the error color a
 * field's border takes (the Material error color of [CrystalTheme]).
 */
object UiTheme {
    val colors: UiColors
        @Composable get() = UiColors(borderError = MaterialTheme.colors.error)
}

class UiColors(val borderError: Color)

/**
 * The kit's colors by role, read as `LocalColors.current`: the current theme's [CrystalPalette] colors.
 */
object LocalColors {
    val current: CrystalColors
        @Composable get() = CrystalColors(
            primary = CrystalPalette.Blues.primaryAccent.current,
            description = CrystalPalette.General.primaryText.current,
            light = CrystalPalette.General.secondaryText.current,
            borderNormal = CrystalPalette.General.border.current,
            backgroundSecondary = CrystalPalette.General.secondaryBackground.current,
        )
}

class CrystalColors(
    val primary: Color,
    val description: Color,
    val light: Color,
    val borderNormal: Color,
    val backgroundSecondary: Color,
)
