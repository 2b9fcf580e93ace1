/*
 * Keeps shared composable lambdas for onboarding: one that shows the welcome step inside a
 * WizardScope, and two that draw small rounded colored shapes. lambda_3 draws a 2-unit
 * primary-colored circle, then hands lambda_2 to VerticalZebra as its stripContent. lambda_2 draws
 * two bars 0.5 unit tall: a 4-unit primary one and a 7.5-unit one in the secondary text color.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.WizardScope
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Shared composable lambdas for Onboarding.kt.
 */
internal object `ComposableSingletons$OnboardingKt` {
    /**
     * The WizardScope receiver arrives as an explicit argument, and WelcomeStep is called on it.
     * The cast restores the extension-receiver type that callers expect.
     */
    internal val lambda_1: @Composable WizardScope.() -> Unit = composableLambdaInstance(1225303936, false) @Composable { scope: WizardScope ->
        scope.WelcomeStep()
    } as @Composable WizardScope.() -> Unit

    /**
     * The ColumnScope receiver is unused. The two Boxes stack vertically in the caller's column,
     * with equal 0.5-unit heights and widths of 4 and 7.5 units.
     */
    internal val lambda_2: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-571897913, false) @Composable { _: ColumnScope ->
        Box(
            Modifier
                .background(MaterialTheme.colors.primary, RoundedCornerShape(1.dp))
                .size(4.unit, 0.5.unit)
        )

        // The color is read from the ThemeItemSecondaryTextColor composition local, so it follows
        // the surrounding theme. The corner radius is 1.dp, not 1 unit.
        Box(
            Modifier
                .background(ThemeItemSecondaryTextColor.current, RoundedCornerShape(1.dp))
                .size(7.5.unit, 0.5.unit)
        )
    } as @Composable ColumnScope.() -> Unit

    /**
     * A 1-unit corner radius on a 2-unit square is half the side, so the square renders as a
     * circle.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = composableLambdaInstance(-1782048487, false) @Composable { _: RowScope ->
        Box(
            Modifier
                .background(MaterialTheme.colors.primary, RoundedCornerShape(1.unit))
                .size(2.unit)
        )
        // The 0.5-unit value matches the 0.5-unit height of the bars that lambda_2 draws.
        VerticalZebra(0.5.unit, stripContent = lambda_2)
    } as @Composable RowScope.() -> Unit
}
