/*
 * Callback object that passes each Boolean it receives straight to the model's allow-patches
 * handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class AllowPatchesChangeHandler(private val model: SettingsViewModel.Advanced) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        model.onAllowPatchesChange(value)
    }
}
