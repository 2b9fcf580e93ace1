package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/** Provides a circular progress indicator with a [progress] fraction, or an indeterminate one when it is null. */
@Composable
fun ProgressIndicator(progress: Float? = null, modifier: Modifier = Modifier) {
    val size = 2.unit
    val styledModifier = modifier.requiredSize(size).then(modifier)
    val stroke = 0.25.unit

    if (progress == null) {
        CircularProgressIndicator(modifier = styledModifier, strokeWidth = stroke)
    } else {
        CircularProgressIndicator(progress = progress, modifier = styledModifier, strokeWidth = stroke)
    }
}
