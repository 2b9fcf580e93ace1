/*
 * Picks a unique shell launcher name for a tool. It takes the tool's default name, collects
 * installed launcher names that start with it (with any ".cmd" suffix dropped), and returns the
 * base name if it is free, or else the first numbered variant not yet taken.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.shell.name.ShellLauncherDefaultNameResolver
import com.jetbrains.toolbox.tools.model.AvailableTool
import org.tinylog.kotlin.Logger

public class ShellLaunchersToolExtensionFactoryImpl(
    private val defaultNameResolver: ShellLauncherDefaultNameResolver,
    private val toolProvider: InstalledToolProvider,
) : ShellLaunchersToolExtensionFactory {

    override fun createFrom(availableTool: AvailableTool): ShellLauncherToolExtension? {
        // Without a default name no extension is made, and the caller gets null.
        val baseToolName = defaultNameResolver.resolveDefaultName(availableTool) ?: return null

        val toolsWithSameName = toolProvider.installedTools.asSequence()
            .map { it.launcherName.removeSuffix(".cmd") }
            .filter { it.startsWith(baseToolName) }
            .toSet()

        // With base "idea" and taken names {"idea", "idea1"}, the candidates run idea, idea1,
        // idea2, so "idea2" is chosen; because the sequence is endless, a free name is always
        // found.
        val generatedName = sequenceOf(baseToolName)
            .plus(
                generateSequence(1) { it + 1 }
                    .map { number -> "$baseToolName$number" },
            )
            .first { it !in toolsWithSameName }

        Logger.info("Selected '$generatedName' as a shell launcher name for ${availableTool.applicationType}. Existing shell launchers with the same prefix: $toolsWithSameName")

        return ShellLauncherToolExtension(
            baseName = baseToolName,
            name = generatedName,
        )
    }
}
