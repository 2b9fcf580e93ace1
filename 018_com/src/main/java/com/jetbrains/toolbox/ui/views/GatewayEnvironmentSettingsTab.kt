/*
 * Runs a settings tab's composable content as a function object that Compose calls with its
 * Composer and change flags. Each call either skips to the group end or forwards the four held
 * models to invoke$SettingsTab. When a trace is in progress, trace start and end calls wrap that
 * forwarding.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * The four constructor values are held unchanged and passed on each time invoke runs the body.
 */
internal class GatewayEnvironmentSettingsTab(
    private val environmentViewModel: DevEnvironmentViewModel,
    private val highlightedElement: MutableState<HighlightTarget?>,
    private val settingsModel: State<SettingsViewModel>,
    private val selfUpdatesModel: State<SelfUpdateViewModel>
) : (Composer, Int) -> Unit {

    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Skip recomposition when nothing changed and the composer allows it
        if ((changed and 3) == 2 && composer.skipping) {
            // For example, changed = 6 gives 6 and 3 = 2, so a skipping composer jumps past the
            // group. With changed = 1 the result is 1, so the body runs.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The start and end trace calls each check isTraceInProgress, so an opened section
                // is closed after the delegated call.
                traceEventStart(
                    -486439500, changed, -1,
                    "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:350)"
                )
            }
            // The callee gets 0 as its change flags instead of the incoming changed value.
            `GatewayEnvironmentViewKt$GatewayEnvironmentView$1$2`.`invoke$SettingsTab`(
                    environmentViewModel,
                    highlightedElement,
                    settingsModel,
                    selfUpdatesModel,
                    composer,
                    0
                )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
