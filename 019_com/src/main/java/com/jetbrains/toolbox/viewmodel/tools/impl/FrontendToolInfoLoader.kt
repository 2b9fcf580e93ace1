/*
 * Builds one cleanup-screen tool entry for a channel by reading the file system through the view
 * model: the recursive size of the installation directory and the modification time of the logs
 * path.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.datetime.Instant

internal class FrontendToolInfoLoader(
    private val viewModel: FrontendToolCleanupViewModelImpl,
    private val client: FrontendToolCleanupViewModelImpl.ChannelData,
) {


    suspend operator fun invoke(): FrontendToolCleanupViewState.FrontendTool {
        val sizeInBytes = viewModel.fileSystem.calculateSizeRecursively(client.installationPath)

        // Last launch is approximated by when the logs path was last modified, and it stays null
        // if there is no logs path or no metadata for it.
        val lastLaunchInfo = client.logsPath?.let {
            viewModel.fileSystem.metadataOrNull(it)?.lastModifiedAtMillis
        }?.let { Instant.Companion.fromEpochMilliseconds(it) }

        return FrontendToolCleanupViewState.FrontendTool(
            client.channelId,
            client.version,
            "${client.toolName} ${client.version}",
            sizeInBytes,
            lastLaunchInfo,
            null
        )
    }
}
