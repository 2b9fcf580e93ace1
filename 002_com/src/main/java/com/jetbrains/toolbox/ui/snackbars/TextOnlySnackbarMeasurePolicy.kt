/*
 * Measures a snackbar with exactly one text child and centres that text vertically. It picks a
 * one-line or two-line minimum height by comparing the text's first and last baselines. The
 * container then takes the larger of that minimum and the text's height, at the full maximum
 * width.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max

object TextOnlySnackbarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        require(measurables.size == 1) { "text for Snackbar expected to have exactly only one child" }
        val textPlaceable = measurables.first().measure(constraints)
        val firstBaseline = textPlaceable[FirstBaseline]
        val lastBaseline = textPlaceable[LastBaseline]
        require(firstBaseline != AlignmentLine.Unspecified) { "No baselines for text" }
        require(lastBaseline != AlignmentLine.Unspecified) { "No baselines for text" }
        // Equal first and last baselines mean the text occupies a single line.
        val minHeight = if (firstBaseline == lastBaseline) {
            SnackbarMinHeightOneLine
        } else {
            SnackbarMinHeightTwoLines
        }
        val containerHeight = max(minHeight.roundToPx(), textPlaceable.height)
        return layout(constraints.maxWidth, containerHeight) {
            // For example, a 48px container holding 40px text places the text at y = 4.
            val textPlaceY = (containerHeight - textPlaceable.height) / 2
            textPlaceable.placeRelative(0, textPlaceY)
        }
    }
}
