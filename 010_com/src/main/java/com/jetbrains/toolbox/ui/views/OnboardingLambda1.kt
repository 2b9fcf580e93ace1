/*
 * Wizard content that shows WelcomeStep and passes the receiving WizardScope as its wizard.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WizardScope

internal val onboardingLambda1: @Composable WizardScope.() -> Unit =
    {
        WelcomeStep(wizard = this)
    }
