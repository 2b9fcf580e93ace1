/*
 * Pairs a light and a dark color and picks one by the current Material theme.
 */
package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class FeatureColor(
    val light: Color,
    val dark: Color = light
) {
    @Composable
    fun current(): Color {
        return if (MaterialTheme.colors.isLight) light else dark
    }
}
