package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.WizardScope
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebraScope
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.VerticalZebraScope

/**
 * Composable lambdas used by Onboarding.kt.
 */
object `ComposableSingletons$OnboardingKt` {
    /**
     * Welcome step of the onboarding wizard.
     */
    internal var lambda_1: @Composable WizardScope.() -> Unit =
        { WelcomeStep() }

    /**
     * Configuration step of the onboarding wizard.
     */
    internal var lambda_2: @Composable WizardScope.() -> Unit =
        { Configure() }

    /**
     * Two thin bars stacked inside a [VerticalZebra].
     */
    internal var lambda_3: @Composable VerticalZebraScope.() -> Unit = {
        Box(Modifier.background(MaterialTheme.colors.primary, RoundedCornerShape(1.dp)).size(4.unit, 0.5.unit))
        Box(Modifier.background(ThemeItemSecondaryTextColor.current, RoundedCornerShape(1.dp)).size(7.5.unit, 0.5.unit))
    }

    /**
     * A small square followed by the bars of [lambda_3], laid out in a horizontal zebra.
     */
    internal var lambda_4: @Composable HorizontalZebraScope.() -> Unit = {
        Box(Modifier.background(MaterialTheme.colors.primary, RoundedCornerShape(1.unit)).size(2.unit))
        VerticalZebra(0.5.unit, content = lambda_3)
    }
}
