/*
 * Gives each plugin its own data directory under a shared root, named from the sanitized plugin
 * id. The directory is created, if needed, on every request.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import com.jetbrains.toolbox.platform.plugins.PluginId
import okio.FileSystem
import okio.Path

class PluginDataDirectoryProviderImpl(
    private val fileSystem: FileSystem,
    private val rootPluginDataDirectory: Path
) : PluginDataDirectoryProvider {
    override fun forPlugin(pluginId: PluginId): Path {
        val path = rootPluginDataDirectory.resolve(pluginId.id.sanitizeDirName())
        fileSystem.createDirectories(path)
        return path
    }
}
