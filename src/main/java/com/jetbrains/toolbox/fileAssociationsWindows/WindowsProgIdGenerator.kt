/*
 * During tool configuration, gives each channel a ProgId extension exactly once. If one exists,
 * the channel is kept as is; otherwise a ProgId is generated from the tool id and a random UUID
 * and then appended. Keeping an existing one makes the ProgId stable across reconfigurations,
 * which the registry keys written under it rely on.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.tools.model.OsIntegration
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class WindowsProgIdGenerator : UniversalToolConfigurator(), OsIntegration {

    @OptIn(ExperimentalUuidApi::class)
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        val channel = if (
            toolInstance.channel.extensions.any { it is WindowsProgIdChannelExtension }
        ) {
            toolInstance.channel
        } else {
            val extensions = toolInstance.channel.extensions
            // A fresh random UUID per channel, so two channels of the same tool get different
            // ProgIds.
            val randomString = Uuid.random().toString()
            val progId = generateProgId(
                toolInstance.tool.toolId,
                randomString
            )

            // The copy keeps all existing extensions and appends the new one.
            toolInstance.channel.copy(
                extensions = extensions + WindowsProgIdChannelExtension(progId)
            )
        }

        return toolInstance.copy(
            channel = channel
        )
    }
}
