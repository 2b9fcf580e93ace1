package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Button

/**
 * The import button of the environment hint; clicking it accepts the hint.
 */
internal fun ComposableButtonBeforeContent(i18n: I18n, hint: EnvironmentHintViewState): @Composable () -> Unit {
    return {
        // Marked primary so Import reads as the main action. Clicking it calls onAccept on the
        // hint.
        Button(i18n.tr("Import"), primary = true) {
            hint.onAccept()
        }
    }
}
