package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Contains the default values used by [RadioButton].
 */
object RadioButtonDefaults {

    /**
     * Represents the colors of the RadioButton used in different states.
     *
     * @param unselectedColor the color to use for [RadioButton] when it's unselected and enabled.
     * @param selectedColor the color to use for [RadioButton] when it's selected and enabled.
     * @param selectedDisabledAlpha the alpha to apply when the [RadioButton] is not enabled.
     * @param unselectedDisabledAlpha the alpha to apply when the [RadioButton] is not enabled.
     */
    @Composable
    fun colors(
        selectedColor: Color = CrystalPalette.Blues.primaryAccent.current,
        unselectedColor: Color = if (MaterialTheme.colors.isLight) {
            // The unselected color follows the theme: a dark gray on light themes and a light gray
            // on dark ones.
            CrystalPalette.Grays.black28
        } else {
            CrystalPalette.Grays.white26
        },
        selectedDisabledAlpha: Float = 0.5f,
        unselectedDisabledAlpha: Float = selectedDisabledAlpha
    ): RadioButtonColors =
        remember(
            selectedColor,
            unselectedColor,
            selectedDisabledAlpha,
            unselectedDisabledAlpha
        ) {
            // The remember call is keyed on all four inputs, so a new colors object is built only
            // when one of them changes. With the defaults, both disabled states draw at half
            // opacity (0.5).
            DefaultRadioButtonColors(
                selectedColor = selectedColor,
                unselectedColor = unselectedColor,
                selectedDisabledAlpha = selectedDisabledAlpha,
                unselectedDisabledAlpha = unselectedDisabledAlpha
            )
        }
}

/**
 * The radio colors of [RadioButtonDefaults.colors]: the selected or unselected color, at the
 * disabled alpha when not enabled; changes animate.
 */
private class DefaultRadioButtonColors(
    private val selectedColor: Color,
    private val unselectedColor: Color,
    private val selectedDisabledAlpha: Float,
    private val unselectedDisabledAlpha: Float,
) : RadioButtonColors {
    @Composable
    override fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        val target = when {
            selected && enabled -> selectedColor
            selected -> selectedColor.copy(alpha = selectedColor.alpha * selectedDisabledAlpha)
            enabled -> unselectedColor
            else -> unselectedColor.copy(alpha = unselectedColor.alpha * unselectedDisabledAlpha)
        }
        return animateColorAsState(target, tween(durationMillis = 100))
    }
}
