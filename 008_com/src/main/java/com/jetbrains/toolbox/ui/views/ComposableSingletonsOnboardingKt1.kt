/*
 * Renders the welcome step by calling WelcomeStep on the WizardScope it receives as its receiver.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WizardScope

@Suppress("ktlint", "detekt")
object ComposableSingletonsOnboardingKt1 {
    @Composable
    operator fun invoke(
        `$this$$receiver`: WizardScope,
    ) {
        `$this$$receiver`.WelcomeStep()
    }
}
