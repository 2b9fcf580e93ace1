/*
 * Returns a column body that shows WelcomeText for the given wizard scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.WizardScope

internal fun welcomeStepContent(wizard: WizardScope): @Composable ColumnScope.() -> Unit = {
    WelcomeText(wizard)
}
