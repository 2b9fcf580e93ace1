package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

/**
 * Common type for tool configurators.
 *
 * Each configurator is either silent or interactive, as reported by [isSilent].
 *
 * @see ToolInstallConfigurator
 * @see ToolInstance
 */
sealed interface ToolConfigurator : WithSideEffects {
    /**
     * Priority of a configurator.
     */
    enum class Priority {
        /**
         * Declared from highest to lowest, so the natural enum order (by ordinal) ranks HIGHEST
         * first; an entry inserted elsewhere shifts that ranking.
         */
        HIGHEST,

        HIGH,

        /**
         * This is what priority returns for a configurator that does not override it.
         */
        DEFAULT,

        LOW,
    }

    /**
     * The priority of the configurator.
     * Defaults to [Priority.DEFAULT].
     *
     * @see [ToolConfigurator.Priority]
     */
    val priority: Priority
        get() = Priority.DEFAULT

    /**
     * Indicates whether the configurator runs silently.
     * Defaults to `false`.
     */
    val isSilent: Boolean
        get() = false

    /**
     * A user-facing title for the configurator.
     */
    val displayName: StateFlow<LocalizableString>
        get() = SingleStateFlow(trl("Configuring\u2026"))
}
