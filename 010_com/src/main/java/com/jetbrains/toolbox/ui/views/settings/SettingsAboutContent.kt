/*
 * Renders the About settings content as a callable composable body. Each call reads the current
 * self-update state and passes it, together with the about model, to AboutToolboxApp, with
 * optional trace events around it.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class SettingsAboutContent(
    private val aboutModel: SettingsViewModel.About,
    private val selfUpdates: State<SelfUpdateViewState>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The body runs unless the change flags report unchanged inputs and the composer allows
        // skipping; in that case skipToGroupEnd keeps the earlier output.
        if ((changed and 11) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1768494738, changed, -1, "com.jetbrains.toolbox.ui.views.settings.Settings.<anonymous>.<anonymous> (Settings.kt:234)")
            }
            AboutToolboxApp(this.selfUpdates.value, this.aboutModel, composer, 64)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
