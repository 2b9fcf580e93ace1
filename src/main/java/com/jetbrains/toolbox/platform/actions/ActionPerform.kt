/*
 * Result of presenting an action. Hidden carries no presentation, Disabled shows one that can't
 * run, and Enabled pairs one with the block to run.
 */
package com.jetbrains.toolbox.platform.actions

sealed interface ActionPerform {
    val presentation: ActionPresentation?

    data object Hidden: ActionPerform {
        // Always null, so callers must handle a missing presentation.
        override val presentation: ActionPresentation?
            get() = null
    }

    /**
     * The action is shown but can't be performed.
     */
    data class Disabled(
        override val presentation: ActionPresentation,
    ): ActionPerform {
        companion object
    }

    data class Enabled(
        override val presentation: ActionPresentation,
        val perform: PerformScope.() -> Unit,
    ): ActionPerform
}
