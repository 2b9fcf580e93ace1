/*
 * Wraps the settings sections in composition locals, so that every section below sees the
 * currently highlighted form field and a fixed input event delay. The highlighted field comes from
 * a MutableState that this object reads on each call, so a new highlight recomposes the provider.
 * All other states and view models are handed unchanged to SettingsSectionsContent, which draws
 * the sections themselves.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import com.jetbrains.toolbox.ui.components.form.HighlightedFormField
import com.jetbrains.toolbox.ui.components.form.LocalHighlightedFormField
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.LocalOnInputEventDelay as localOnInputEventDelay

internal class SettingsProvidersContent(
    private val highlightedFormFieldState: MutableState<HighlightedFormField>,
    private val model: SettingsViewModel,
    private val settings: State<SettingsViewState>,
    private val selfUpdates: State<SelfUpdateViewState>,
    private val selfUpdateModel: SelfUpdateViewModel,
    private val toolsExpandedGlobalState: MutableState<Boolean>,
    private val toolsExpandedLocalState: MutableState<Boolean>,
    private val proxyExpandedGlobalState: MutableState<Boolean>,
    private val proxyExpandedLocalState: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The body is re-run when inputs changed or the composer cannot skip; otherwise the
        // previous group is reused.
        if ((changed and 11) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(2081839506, changed, -1, "com.jetbrains.toolbox.ui.views.settings.Settings.<anonymous>.<anonymous> (Settings.kt:122)")
            }
            // Both locals are provided together. The highlighted field is the value read at this
            // moment, and the input delay is the constant 400L, so both apply to everything inside
            // the content lambda.
            CompositionLocalProvider(
                arrayOf(
                    LocalHighlightedFormField.provides(this.highlightedFormFieldState.value),
                    localOnInputEventDelay.provides(400L)
                ),
                composableLambda(
                    composer,
                    -1078206894,
                    true,
                    SettingsSectionsContent(
                        model = this.model,
                        settings = this.settings,
                        selfUpdates = this.selfUpdates,
                        selfUpdateModel = this.selfUpdateModel,
                        toolsExpandedGlobalState = this.toolsExpandedGlobalState,
                        toolsExpandedLocalState = this.toolsExpandedLocalState,
                        proxyExpandedGlobalState = this.proxyExpandedGlobalState,
                        proxyExpandedLocalState = this.proxyExpandedLocalState
                    )
                ),
                composer,
                56
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped case: the composer jumps over this group and leaves its content as it was.
            composer.skipToGroupEnd()
        }
    }
}
