/*
 * Supplies the ripple color and alpha for dialogs from the current content color, always using the
 * dark-theme defaults.
 */
package compose.components

import androidx.compose.material.LocalContentColor
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class DialogRippleTheme : RippleTheme {

    /**
     * Because lightTheme is false, both values follow the dark-theme rules whatever theme the app
     * actually uses.
     */
    @Composable
    override fun defaultColor(): Color = RippleTheme.defaultRippleColor(LocalContentColor.current, lightTheme = false)

    @Composable
    override fun rippleAlpha(): RippleAlpha = RippleTheme.defaultRippleAlpha(LocalContentColor.current, lightTheme = false)
}
