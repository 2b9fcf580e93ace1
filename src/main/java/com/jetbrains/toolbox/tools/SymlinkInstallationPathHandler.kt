/*
 * A refresh step that replaces a tool channel's installation directory with its canonicalized form
 * from the injected file system.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.io.canonicalizeOrNull
import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.FileSystem

class SymlinkInstallationPathHandler(private val fileSystem: FileSystem) : OsIntegration, ToolRefreshHandler {

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val path = toolInstance.channel.installationDirectory
        val canonicalized = fileSystem.canonicalizeOrNull(path)
        // If canonicalization yields null or the path is unchanged, the same instance is returned;
        // otherwise copies of the channel and the instance carry the new directory.
        return if (canonicalized != null && canonicalized != path) {
            val updatedChannel = toolInstance.channel.copy(installationDirectory = canonicalized)
            toolInstance.copy(channel = updatedChannel)
        } else {
            toolInstance
        }
    }
}
