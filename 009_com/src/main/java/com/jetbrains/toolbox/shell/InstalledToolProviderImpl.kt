/*
 * Builds the installed-tool list from the tool manager's current model. Only entries that convert
 * to a tool instance and get a resolved shell launcher name are kept, each paired with that name.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.name.ShellLauncherNameResolver

class InstalledToolProviderImpl(
    toolManagerProvider: ToolManagerProvider,
    private val shellLauncherNameResolver: ShellLauncherNameResolver
) : InstalledToolProvider {
    /**
     * Fetched on first access, so the provider is not queried when this object is built.
     */
    private val toolManager: ToolManager by lazy { toolManagerProvider.toolManager }

    /**
     * Reads the model's value again on every call, so the result follows the latest model.
     */
    override fun getInstalledTools(): List<ToolInfo> = toolManager.model.value.values
        .mapNotNull { toToolInstanceOrNull(it) }
        .mapNotNull { tool ->
            shellLauncherNameResolver.resolveName(tool)?.let {
                ToolInfo.of(tool, it)
            }
        }
}
