/*
 * Holds what is needed to reach an installed tool: its absolute install directory, launch command,
 * application kind and launcher name. of() builds one from a ToolInstance, sorting Fleet by tool
 * id and all other tools as IntelliJ-based.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import okio.Path.Companion.toPath

internal data class ToolInfo(
    val installDir: Path,
    val command: Path,
    val appType: AppType,
    val launcherName: String
) {
    /**
     * Both the constructor and of() throw IllegalArgumentException for a relative installDir. A
     * relative installation directory therefore fails instead of yielding null.
     */
    init {
        require(installDir.isAbsolute) {
            "installDir should contain absolute path, but '$installDir' is received"
        }
    }

    enum class AppType {
        IntellijBased,
        Fleet,
    }

    companion object {
        fun of(toolInstance: ToolInstance, launcherName: String): ToolInfo? {
            val appType = when (toolInstance.tool.toolId) {
                WellKnownApplications.fleet -> AppType.Fleet
                else -> {
                    // A non-Fleet tool with no shell launcher gets no ToolInfo, because the elvis
                    // returns null from of() before anything is built. Fleet tools skip this
                    // check.
                    toolInstance.tool.shellLauncher ?: return null
                    AppType.IntellijBased
                }
            }

            return ToolInfo(
                installDir = toolInstance.channel.installationDirectory,
                command = toolInstance.tool.launchCommand ?: "".toPath(),
                appType = appType,
                launcherName = launcherName
            )
        }
    }
}
