/*
 * Resolves where an IntelliJ-based tool instance keeps its configuration, system, plugins and logs
 * directories. Each single-directory method takes the instance's vmoptions file and asks a
 * provider from VmOptionsManager for one idea.*.path system property. If the property is set, its
 * value is expanded and returned; otherwise the instance's current default directory of that kind
 * is used. resolveDirectoryPaths handles all four kinds at once, combining the directories read
 * from vmoptions with the defaults. Without a vmoptions path, every method returns null, even when
 * defaults exist.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

class IntellijDirectoriesPathResolverImpl(private val vmOptionsManager: VmOptionsManager) :
    IntellijDirectoriesPathResolver {

    override suspend fun resolveConfigurationDirectoryPath(toolInstance: ToolInstance): Path? {
        // A missing vmoptions path returns null at once, so the default directory is never
        // consulted in that case.
        val vmOptionsFile = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmOptionsFile)
        // The provider is created anew on every call, so each resolve reads the vmoptions file
        // again.
        val configurationDirFromVmOptions = provider.getSystemProperty("idea.config.path")
        // A property found in vmoptions wins over the default; the elvis operator only falls back
        // when the property is absent.
        return configurationDirFromVmOptions?.let { ExpandablePath(it.value).expanded }
            ?: toolInstance.currentIntelliJConfigurationDirectoryPath
    }

    /**
     * Same lookup as the configuration method, but for the idea.system.path property.
     */
    override suspend fun resolveSystemDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmOptionsFile = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmOptionsFile)
        val systemDirFromVmOptions = provider.getSystemProperty("idea.system.path")
        return systemDirFromVmOptions?.let { ExpandablePath(it.value).expanded }
            ?: toolInstance.currentIntelliJSystemDirectoryPath
    }

    /**
     * Same lookup as above, but for the idea.plugins.path property.
     */
    override suspend fun resolvePluginsDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmOptionsFile = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmOptionsFile)
        val pluginsDirFromVmOptions = provider.getSystemProperty("idea.plugins.path")
        return pluginsDirFromVmOptions?.let { ExpandablePath(it.value).expanded }
            ?: toolInstance.currentIntelliJPluginsDirectoryPath
    }

    /**
     * Same lookup as above, but for the idea.log.path property.
     */
    override suspend fun resolveLogsDirectoryPath(toolInstance: ToolInstance): Path? {
        val vmOptionsFile = toolInstance.vmoptionsPath ?: return null
        val provider = vmOptionsManager.createProvider(vmOptionsFile)
        val logsDirFromVmOptions = provider.getSystemProperty("idea.log.path")
        return logsDirFromVmOptions?.let { ExpandablePath(it.value).expanded }
            ?: toolInstance.currentIntelliJLogsDirectoryPath
    }

    override suspend fun resolveDirectoryPaths(toolInstance: ToolInstance): IDEDirectories? {
        val vmOptionsFile = toolInstance.vmoptionsPath ?: return null
        // Returns null when either the vmoptions path or the defaults are missing; the provider is
        // created only after both checks pass.
        val currentDefaultConfigDirectories =
            toolInstance.getCurrentDefaultConfigDirectories() ?: return null
        val provider = vmOptionsManager.createProvider(vmOptionsFile)
        val directoriesFromVmOptions = provider.getIDEDirectories()

        // override is called on the directories read from vmoptions and receives the defaults as
        // its argument.
        return directoriesFromVmOptions.override(currentDefaultConfigDirectories)
    }

    // A blank path means the directory is not set.
    private fun ExpandablePath.expandIfNotBlank(): Path? =
        if (value.isBlank()) null else expanded

    /**
     * Each fallback getter calls getCurrentDefaultConfigDirectories again and picks one field from
     * it; a null result or a blank field yields null.
     */
    private val ToolInstance.currentIntelliJConfigurationDirectoryPath: Path?
        get() = getCurrentDefaultConfigDirectories()?.config?.expandIfNotBlank()

    private val ToolInstance.currentIntelliJSystemDirectoryPath: Path?
        get() = getCurrentDefaultConfigDirectories()?.system?.expandIfNotBlank()

    private val ToolInstance.currentIntelliJPluginsDirectoryPath: Path?
        get() = getCurrentDefaultConfigDirectories()?.plugins?.expandIfNotBlank()

    private val ToolInstance.currentIntelliJLogsDirectoryPath: Path?
        get() = getCurrentDefaultConfigDirectories()?.logs?.expandIfNotBlank()

}
