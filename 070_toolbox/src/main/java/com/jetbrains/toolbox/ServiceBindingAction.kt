package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AccessToken2
import com.jetbrains.toolbox.model.ToolboxSettings

internal class ServiceBindingAction(private val service: com.jetbrains.toolbox.model.AccessToken2) : Function1<com.jetbrains.toolbox.model.ToolboxSettings, kotlin.Unit> {
      override operator fun invoke(toolboxSettings: com.jetbrains.toolbox.model.ToolboxSettings): kotlin.Unit  = execute(toolboxSettings)

    /**
     * Applies the token of this instance's [service] to the JetBrains account of the given [ToolboxSettings].
     */
    public fun execute(settings: ToolboxSettings) {
        settings.jetbrainsAccount.update(service.token())
    }
}
