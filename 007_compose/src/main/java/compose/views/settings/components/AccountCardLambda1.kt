/*
 * Shows a top-aligned row holding a small leading spacer and a loading indicator, for use inside
 * an animated visibility block; it first calls getScreens().
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.Loader
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun AnimatedVisibilityScope.AccountCardLambda1() {
    getScreens()
    Row (
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ){
        // Half a unit of width pushes the loader in slightly from the row's start.
        Spacer(Modifier.width(0.5.unit))
        Loader()
    }
}
