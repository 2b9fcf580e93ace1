package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import kotlin.time.DurationUnit
import kotlin.time.toDuration

private val PREVENT_DOUBLE_CLICK_TIMEOUT = 500.toDuration(DurationUnit.MILLISECONDS)

val DefaultItemVerticalPadding = 1.unit
private val DefaultItemHorizontalPadding = APP_HORIZONTAL_PADDING

val DefaultItemContentPadding = PaddingValues(
    horizontal = DefaultItemHorizontalPadding,
    vertical = DefaultItemVerticalPadding
)
/**
 * The bottom padding is larger than the shared vertical padding, 1.25 units against 1.
 */
private val DefaultMiddleItemContentPadding = PaddingValues(
    start = DefaultItemHorizontalPadding,
    top = DefaultItemVerticalPadding,
    end = DefaultItemHorizontalPadding,
    bottom = 1.25.unit
)
val DefaultGatewayItemContentPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = DefaultItemVerticalPadding
)
val AvailableToolItemPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 1.unit,
    bottom = DefaultItemVerticalPadding
)
val DefaultGatewayMiddleItemContentPadding = PaddingValues(
    start = 2.unit,
    top = DefaultItemVerticalPadding,
    end = 0.5.unit,
    bottom = 1.25.unit
)

private val ItemTitleIconSize = 1.5.unit

// Measures and places the first child at a fixed square size.
@Composable
fun Resizer(size: Dp, content: @Composable () -> Unit) {
    // Keyed on size, so the policy is rebuilt only when the size changes.
    Layout(content = content, measurePolicy = remember(size) {
        // The incoming constraints are ignored, so the square can be larger than what the parent
        // offers.
        MeasurePolicy { measurables, _ ->
            val sizeInPx = size.roundToPx()
            val constraints = Constraints.fixed(sizeInPx, sizeInPx)
            // Throws if content emits no child. Any children after the first are neither measured
            // nor placed.
            val placeable = measurables.first().measure(constraints)

            layout(constraints.maxWidth, constraints.maxHeight) {
                placeable.place(x = 0, y = 0)
            }
        }
    })
}
