package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Applies the settings of an IntelliJ-based tool chosen on its settings page.
 */
interface IntelliJSettingsUpdater {
  /**
   * Keeps the .vmoptions file in the default location or beside the installation, with the heap
   * size [xmx] (null keeps the current one) and the IDE directories [ideDirectories].
   */
  suspend fun applySettings(
    toolInstance: ToolInstance,
    defaultVmOptionsLocation: Boolean,
    xmx: String?,
    ideDirectories: IDEDirectories,
  )
}
