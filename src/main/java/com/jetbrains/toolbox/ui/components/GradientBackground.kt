package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import org.jetbrains.crystal.theme.CrystalPalette

/** The gradient spots of WithBackgroundGradients in the given colours, over the theme's window colour. */
class GradientBackground(private val colors: BackgroundColors) : Background {
    @Composable
    override fun render(modifier: Modifier) {
        CompositionLocalProvider(LocalBackgroundColors provides remember(colors) { mutableStateOf(colors) }) {
            WithBackgroundGradients(modifier) {}
        }
    }

    @Composable
    override fun windowBackground(): Color = CrystalPalette.General.windowBackground.current
}

/** The platform theme's six regions in the kit's colours, in constructor order. */
fun com.jetbrains.toolbox.platform.ui.theme.BackgroundColors.fromPluginColors(): BackgroundColors = BackgroundColors(
    left.asCrystalThemeColor(), topLarge.asCrystalThemeColor(), topSmall.asCrystalThemeColor(),
    bottom.asCrystalThemeColor(), rightLarge.asCrystalThemeColor(), rightSmall.asCrystalThemeColor(),
)

/** DefaultGradientBackgroundEffect for colours given in the older theme model (com.jetbrains.toolbox.theme). */
@Composable
fun DefaultGradientBackgroundEffect(colors: com.jetbrains.toolbox.theme.BackgroundColors) {
    val background = remember(colors) { GradientBackground(colors.fromPluginColors()) }
    BackgroundEffect(background)
}
