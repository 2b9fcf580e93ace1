/*
 * Draws a Label padded by one unit on a single side: left puts the space at its end, right at its
 * start.
 */
package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.Label

object PositionedLabels {

    @Composable
    fun left(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier
    ) {
        // The padding follows the caller's modifier, so it falls inside any background or size the
        // caller sets.
        Label(
            text,
            modifier.padding(end = 1.unit),
            enabled
        )
    }

    @Composable
    fun right(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier
    ) {
        Label(
            text,
            modifier.padding(start = 1.unit),
            enabled
        )
    }
}
