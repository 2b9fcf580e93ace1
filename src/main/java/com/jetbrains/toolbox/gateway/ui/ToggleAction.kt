package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

/** An action that is on or off (written from ActionModel, which shows and sets [state]). */
interface ToggleAction : ActionDescription {
    val state: MutableStateFlow<Boolean>
}
