package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ProgressIndicator(
    progress: Float? = null,
    modifier: Modifier = Modifier
) {
    val mod = modifier.requiredSize(getUnit(2)).then(modifier)
    val strokeWidth = getUnit(0.25)
    // A null progress shows the indeterminate spinner.
    if (progress == null) {
        CircularProgressIndicator(modifier = mod, strokeWidth = strokeWidth)
    } else {
        CircularProgressIndicator(progress, modifier = mod, strokeWidth = strokeWidth)
    }
}
