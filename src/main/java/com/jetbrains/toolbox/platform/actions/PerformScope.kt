package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.ActionContext
import kotlinx.coroutines.CoroutineScope

/**
 * Scope passed to [Action.perform] for executing action logic.
 *
 * This scope provides access to the coroutine context for launching suspending operations
 * and access to context values from the current [ActionContext].
 *
 * @property coroutineScope Coroutine scope for launching suspending operations.
 */
class PerformScope(
    val coroutineScope: CoroutineScope,
    private val context: ActionContext,
) {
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
                ?: throw IllegalStateException("Required context key '${key.identifier}' not found")
            is Requirement.Optional -> context.get(key) as T
        }
}
