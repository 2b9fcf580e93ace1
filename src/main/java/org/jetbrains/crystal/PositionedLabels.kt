package org.jetbrains.crystal

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit

/**
 * A collection of pre-made positioned labels.
 *
 * You can use it to make specific labels that aren't present by default.
 *
 * @see Label
 */
object PositionedLabels {

    /**
     * Places text to the right side of a component.
     *
     * @param text the content for the label.
     * @param enabled the flag that switches on and off label.
     * @see Label
     */
    @Composable
    fun right(
        text: String,
        enabled: Boolean = true,
        modifier: Modifier = Modifier
    ) {
        // One unit of start padding keeps the text off the component placed before it. The
        // caller's modifier is applied before this padding.
        Label(
            text = text,
            modifier = modifier.padding(start = 1.unit),
            enabled = enabled
        )
    }
}
