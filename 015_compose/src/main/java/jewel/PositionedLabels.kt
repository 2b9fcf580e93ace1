package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Label

/**
 * Label helpers to position text on the left or right side of controls.
 *
 * @param text Label text
 * @param enabled Whether the label should appear enabled
 * @param modifier Outer modifier
 */
@Suppress("unused")
object PositionedLabels {
    @Composable fun left(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) = Label(text, enabled, modifier.padding(end = 1.unit))

    @Composable fun right(text: String, enabled: Boolean = true, modifier: Modifier = Modifier) = Label(text, enabled, modifier.padding(start = 1.unit))
}
