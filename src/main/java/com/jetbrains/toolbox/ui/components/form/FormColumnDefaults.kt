package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit

/**
 * Contains the default values for [FormColumn]
 */
object FormColumnDefaults {
    /**
     * Contains the default paddings for form fields.
     *
     * If the default paddings are changed, [Gap] will automatically be updated
     */
    val FieldPaddings: PaddingValues
    /**
     * Composable because start and end depend on the current layout direction, so the value is
     * rebuilt on each read.
     */
    @Composable @JvmName("getFieldPaddings") get() {
        val direction = LocalLayoutDirection.current

        // Vertical padding is zeroed because FormColumn spaces fields by Gap instead, so keeping
        // it would double the spacing.
        return PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(direction),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(direction),
            bottom = 0.unit
        )
    }

    /**
     * Contains the default gap between form fields
     *
     * If the default paddings are changed, [Gap] will automatically be updated
     */
    val Gap: Dp = DefaultFieldPaddings.calculateTopPadding() + DefaultFieldPaddings.calculateBottomPadding()
}
