/*
 * Shows a circular progress indicator in a row, optionally followed by content after a fixed gap.
 * The text overload turns a non-empty string into Text content and passes no content for an empty
 * one, so an empty label draws the indicator alone. It also centers vertically, unlike the other
 * overload's Top default. The indicator is indeterminate unless a progress value is given.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import org.jetbrains.crystal.geometry.unit

/** The space between a loader's indicator and its content. */
val LoaderGap = 0.5.unit

@Composable
fun Loader(
    text: String,
    modifier: Modifier = Modifier,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
) = Loader(
    modifier = modifier,
    verticalAlignment = verticalAlignment,
    content = if (text.isEmpty()) null else {{ Text(text) }},
)

@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    size: Dp = Dp.Unspecified,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // Without a size, the indicator tracks the ambient font size, with the sp number reused as dp:
    // 14.sp text gives a 16.dp indicator.
    val indicatorModifier = Modifier.size(if (size.isSpecified) size else Dp(LocalTextStyle.current.fontSize.value + 2))
    // The stroke width is fixed in units and does not scale with the indicator size.
    val strokeWidth = 0.2.unit
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = verticalAlignment,
    ) {
        // A null progress selects the spinning indeterminate indicator, and any other value draws
        // a determinate arc.
        if (progress == null) {
            CircularProgressIndicator(indicatorModifier, strokeWidth = strokeWidth)
        } else {
            CircularProgressIndicator(
                progress = progress,
                modifier = indicatorModifier,
                strokeWidth = strokeWidth,
            )
        }
        // The gap is added only when there is content, so an indicator on its own has no trailing
        // space.
        if (content != null) {
            Spacer(Modifier.width(LoaderGap))
            content()
        }
    }
}
