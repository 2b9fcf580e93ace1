/*
 * Wizard content that shows Configure and passes the receiving WizardScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WizardScope

internal val onboardingLambda2: @Composable WizardScope.() -> Unit =
    {
        Configure(wizard = this)
    }
