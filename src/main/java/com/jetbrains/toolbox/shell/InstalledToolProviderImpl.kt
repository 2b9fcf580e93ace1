/*
 * Builds the list of installed tools from the tool manager's current model, keeping only entries
 * that convert to a tool instance and have a shell launcher name. Entries that fail either step
 * are dropped without a log, so the result can be shorter than the model.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class InstalledToolProviderImpl(
    toolManagerProvider: ToolManagerProvider,
    private val shellLauncherNameResolver: ShellLauncherNameResolver,
) : InstalledToolProvider {

    /**
     * Resolved on the first read of installedTools, not at construction.
     */
    private val toolManager: ToolManager by lazy { toolManagerProvider.toolManager }

    /**
     * Recomputed from the model's current value on every read, with no caching between reads.
     */
    override val installedTools: List<ToolInfo> get() {
        return toolManager.model.value.values
            .mapNotNull { channelState ->
                val toolInstance = channelState.toToolInstanceOrNull() ?: return@mapNotNull null
                // A tool whose launcher name cannot be resolved is skipped rather than listed
                // without a name.
                val shellLauncherName = shellLauncherNameResolver.resolveName(toolInstance) ?: return@mapNotNull null
                return@mapNotNull ToolInfo.of(toolInstance, shellLauncherName)
            }
    }
}
