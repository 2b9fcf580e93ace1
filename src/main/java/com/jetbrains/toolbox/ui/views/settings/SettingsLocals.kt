/*
 * Renders the app settings list inside composition locals that expose the currently highlighted
 * form element and fix the input-event delay for its content.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.LocalOnInputEventDelay as localOnInputEventDelay
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.LocalHighlightedElement as localHighlightedElement

/**
 * Reading highlightedFormFieldState.value here subscribes this composable, so a new highlighted
 * element recomposes the provider and the list.
 */
@Composable
internal fun SettingsTab(
    highlightedFormFieldState: MutableState<HighlightedElement>,
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    highlightedField: MutableState<HighlightTarget?>,
) {
    // Input events in the settings list are delayed by 400 ms.
    CompositionLocalProvider(
        localHighlightedElement provides highlightedFormFieldState.value,
        localOnInputEventDelay provides 400L
    ) {
        // The first argument is null, and highlightedField is passed by name so the list shares
        // the caller's highlight target.
        AppSettingsList(
            null, model, selfUpdateModel,
            highlightedField = highlightedField
        )
    }
}
