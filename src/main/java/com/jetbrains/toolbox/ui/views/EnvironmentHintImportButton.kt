/*
 * Shows a primary Import button for an environment hint. Pressing it calls the hint's onAccept.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.Button

private class EnvironmentHintImportButton(
    private val i18n: I18n,
    private val hint: EnvironmentHintViewState
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // onAccept runs inside the click lambda, so it is called only on a press, not during
        // composition.
        Button(i18n.tr("Import"), primary = true, onClick = { hint.onAccept() })
    }
}
