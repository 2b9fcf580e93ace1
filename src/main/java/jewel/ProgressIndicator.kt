/*
 * Shows a Material circular progress indicator at a required size of 2.unit with a 0.25.unit
 * stroke, choosing the indeterminate or determinate variant by whether a progress value is given.
 */
package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

@Composable
fun ProgressIndicator(
    progress: Float? = null,
    modifier: Modifier = Modifier
) {
    val mod = modifier.requiredSize(2.unit).then(modifier)
    // Against the 2-unit size, a 0.25-unit stroke is one eighth of the indicator's width.
    val strokeWidth = 0.25.unit
    // A null progress shows the indeterminate spinner.
    if (progress == null) {
        CircularProgressIndicator(modifier = mod, strokeWidth = strokeWidth)
    } else {
        CircularProgressIndicator(progress, modifier = mod, strokeWidth = strokeWidth)
    }
}
