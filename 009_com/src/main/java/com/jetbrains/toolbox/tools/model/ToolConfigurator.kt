/*
 * Sealed contract for suspendable steps that turn a ToolInstance into a configured one, with
 * overridable label and priority defaults.
 */
package com.jetbrains.toolbox.tools.model

import name.kropp.kotlinx.gettext.I18n

sealed interface ToolConfigurator {

    suspend fun configure(toolInstance: ToolInstance): ToolInstance

    fun displayName(i18n: I18n): String = i18n.tr("Configuring…")

    val priority: Priority get() = Priority.DEFAULT

    enum class Priority {
        HIGHEST,
        HIGH,
        DEFAULT
    }
}
