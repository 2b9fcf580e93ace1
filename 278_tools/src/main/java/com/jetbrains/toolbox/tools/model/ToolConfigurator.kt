/*
 * Declares a sealed configurator contract whose display name and priority have defaults that
 * implementers may override.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.flow.StateFlow

sealed interface ToolConfigurator {
    /**
     * Each access to this default getter builds a new single-value flow that holds the localized
     * "Configuring…" text.
     */
    val displayName: StateFlow<LocalizableString>
        get() = SingleStateFlow(trl("Configuring\u2026"))

    val priority: Priority
        get() = Priority.DEFAULT

    /**
     * Priority for configurators.
     */
    enum class Priority {
        HIGHEST,
        HIGH,
        DEFAULT,
        LOW
    }
}
