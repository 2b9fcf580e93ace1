package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

/**
 * Removes the given project path from the default open items.
 */
class ApplicationManagerImplOpenProject(private val projectPath: String) {

    operator fun invoke(settings: SelfSettings) {
        settings.removeDefaultOpenItem(projectPath)
    }

}
