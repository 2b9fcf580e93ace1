/*
 * Top-level settings content that forwards the settings model, the self-update model and a shared
 * highlight target into AppSettingsList, or skips recomposition when the composer allows.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Holds the two optional models and the caller-owned highlight state, which is passed through
 * unchanged.
 */
internal class SettingsRootContent(
    private val model: SettingsViewModel?,
    private val selfUpdateModel: SelfUpdateViewModel?,
    private val highlightedField: MutableState<HighlightTarget>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        // Composes unless the changed bits mark the input as unchanged and the composer is
        // skipping.
        if (`$changed` and 3 != 2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    724619991, `$changed`, -1,
                    "com.jetbrains.toolbox.ui.views.settings.Settings.<anonymous>.<anonymous>.<anonymous> (Settings.kt:98)"
                )
            }
            
            // Passes null in the first and fifth positions; the highlight MutableState is shared
            // by reference, so writes made inside reach the caller.
            AppSettingsList(null, model, selfUpdateModel, highlightedField, null, `$composer`, 6, 16)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
