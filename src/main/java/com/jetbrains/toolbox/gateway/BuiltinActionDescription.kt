package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription

/** An action the program offers itself, named by [id] (written from ActionModel, which reads the id). */
interface BuiltinActionDescription : ActionDescription {
    val id: BuiltinActionId
}
