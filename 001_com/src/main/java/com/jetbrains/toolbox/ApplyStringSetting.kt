/*
 * Sets a project's install directory to the captured value each time this is invoked as a settings
 * callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings2

internal class ApplyStringSetting(
    private val value: String
) : (ProjectSettings2) -> Unit {
    fun applyValue(settings: ProjectSettings2) {
        settings.installDirectory = value
    }

    override fun invoke(p1: ProjectSettings2) {
        applyValue(p1)
    }
}
