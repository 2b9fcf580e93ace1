package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.ActionContext

/**
 * Scope provided to [Action.present] for computing action presentation.
 *
 * This scope provides access to context values from the current [ActionContext].
 *
 * @property context The current action context containing data values.
 */
open class PresentationScope(private val context: ActionContext) {
    /**
     * Retrieves the value of this requirement from the action context.
     *
     * A missing value for a [Requirement.Required] throws; a [Requirement.Optional] may yield null.
     *
     * @param T The type of the value to retrieve.
     */
    @Suppress("UNCHECKED_CAST")
    val <T> Requirement<T>.value: T
        get() = when (this) {
            is Requirement.Required -> context.get(key)
                ?: throw IllegalStateException(
                    "Required context key '${key.identifier}' not found. " +
                        "This key must be provided via ProvideActionContext in UI.",
                )
            is Requirement.Optional -> context.get(key) as T
        }
}
