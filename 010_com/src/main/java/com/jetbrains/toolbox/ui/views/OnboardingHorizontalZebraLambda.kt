/*
 * Draws, inside a row, a small marker filled with the theme's primary color, then a VerticalZebra
 * built from a shared composable with half-unit gaps. The invoke operator extends RowScope, so it
 * can only be called from a row's content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal class OnboardingHorizontalZebraLambda {
    @Composable
    operator fun RowScope.invoke() {
        // The 1-unit corner radius is half of the 2-unit side, so this box renders as a circle
        // rather than a rounded square.
        Box(
            Modifier
                .background(MaterialTheme.colors.primary, RoundedCornerShape(1.unit))
                .size(2.unit)
        )
        VerticalZebra(
            gap = 0.5.unit,
            first = `ComposableSingletons$OnboardingKt`.`lambda-3`
        )
    }
}
