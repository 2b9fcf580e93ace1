/*
 * Pairs a light and a dark color and, during composition, picks one from the current
 * MaterialTheme's isLight flag. The companion holds an integer guard with accessors.
 */
package unnamed

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class FeatureColor(
    val light: Color,
    val dark: Color
) {

    @Composable
    fun current(): Color = if (MaterialTheme.colors.isLight) light else dark

    companion object {

        private var guardValue: Int = 0

        // Sets the guard once during class initialization
        init {
            if (guardCode() == 0) {
                setGuard(0x62)
            }
        }

        @JvmStatic
        fun guardCode(): Int {
            // Returns 0x68 while the guard is zero and 0 for any other value, so after
            // setGuard(0x62) it returns 0.
            return if (getGuard() == 0) {
                0x68
            } else {
                0x00
            }
        }

        @JvmStatic
        fun setGuard(value: Int) {
            guardValue = value
        }

        @JvmStatic
        fun getGuard(): Int = guardValue
    }
}
