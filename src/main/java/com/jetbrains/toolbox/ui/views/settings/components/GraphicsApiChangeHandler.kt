/*
 * Callback object that passes each selected GraphicsApi value unchanged to the advanced settings
 * model's graphics API change handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class GraphicsApiChangeHandler(private val model: SettingsViewModel.Advanced) : Function1<GraphicsApi, Unit> {
    override fun invoke(value: GraphicsApi) {
        model.onGraphicsApiChange(value)
    }
}
