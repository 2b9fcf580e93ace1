package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Lays out the content of a snackbar body
 */
object SnackbarBodyMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measureables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Expects exactly two children in order, content then scrollbar; fewer children throws.
        val content = measureables[0].measure(constraints)
        // The scrollbar is forced to the content's height so it spans the whole body.
        val scrollbar = measureables[1].measure(Constraints.fixedHeight(content.height))
        return layout(content.width, content.height) {
            content.place(0, 0)
            // place scrollbar on top to not affect content's width
            scrollbar.place(constraints.maxWidth - scrollbar.width / 2, 0)
        }
    }
}
