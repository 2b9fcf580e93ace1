/*
 * Attaches or refreshes a shell launcher extension on a tool instance during configuration,
 * running at the highest configurator priority. configure looks up the available tool with the
 * same tool id and resolves a default script name from it; if either lookup gives nothing, the
 * instance is returned unchanged. Existing launcher extensions receive the new base name.
 * Otherwise a launcher name that is unique among installed tools' launchers is generated, and a
 * new extension is appended.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import org.tinylog.kotlin.Logger

class ShellLauncherConfigurator(
    private val defaultNameResolver: ShellLauncherDefaultNameResolver,
    private val toolProvider: InstalledToolProvider,
    private val availableToolsProvider: AvailableToolProvider,
) : UniversalToolConfigurator() {

    override val priority: ToolConfigurator.Priority get() = ToolConfigurator.Priority.HIGHEST

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val tool = toolInstance.tool
        // The lookup matches on this tool's id only.
        val availableTool = availableToolsProvider.facade.tools.queryToolOrNull(ToolPredicate.ByToolId(setOf(tool.toolId)))?.tool ?: return toolInstance
        val defaultName = defaultNameResolver.resolveDefaultName(availableTool) ?: return toolInstance

        // An existing shell launcher extension only gets the default script name refreshed; a new
        // launcher name is generated only when no extension exists.
        val newTool = if (tool.extensions.any { it is ShellLauncherToolExtension }) {
            // Every ShellLauncherToolExtension gets the refreshed base name and keeps its launcher
            // name; other extensions pass through unchanged.
            tool.copy(extensions = tool.extensions.map {
                when (it) {
                    is ShellLauncherToolExtension -> {
                        it.copy(baseName = defaultName)
                    }
                    else -> it
                }
            })
        } else {
            val launcherName = generateLauncherName(tool, defaultName)
            val extension = ShellLauncherToolExtension(defaultName, launcherName)
            tool.copy(extensions = tool.extensions + extension)
        }
        return toolInstance.copy(tool = newTool)
    }

    // Picks the first of defaultName, defaultName1, defaultName2, ... not used by an installed launcher
    private fun generateLauncherName(installedTool: InstalledTool, defaultName: String): String {
        // A ".cmd" suffix is stripped so that Windows launcher names compare with bare ones, and
        // only names starting with defaultName can collide; for example, installed "idea" and
        // "idea1.cmd" with defaultName "idea" give {"idea", "idea1"}, so "idea2" is chosen.
        val existingLauncherNames = toolProvider.installedTools.asSequence()
            .map { it.launcherName.removeSuffix(".cmd") }
            .filter { it.startsWith(defaultName) }
            .toSet()
        // The candidate sequence is infinite and the set of taken names is finite, so first always
        // finds a name.
        return sequence {
            yield(defaultName)
            yieldAll(generateSequence(1) { index -> index + 1 }.map { defaultName + it.toString() })
        }.first { !existingLauncherNames.contains(it) }
            .also {
                Logger.info("Selected '$it' as a shell launcher name for ${installedTool.toolId}. " +
                    "Existing shell launchers with the same prefix: $existingLauncherNames")
            }
    }
}
