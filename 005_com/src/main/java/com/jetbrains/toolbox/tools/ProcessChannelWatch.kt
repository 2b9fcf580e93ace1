/*
 * Fills in channel ids for processes that are connected but have none. On each tools model
 * emission, syncChannels matches them to channels by installation directory.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import com.jetbrains.toolbox.tools.model.connectionOrNull
import kotlinx.coroutines.flow.collectLatest
import okio.Path.Companion.toPath

internal suspend fun ToolProcessManagerImpl.watchProcessChannels(processes: Map<ToolProcessId, ToolProcessImpl>,) {
    // Processes without a channel id, keyed by the installation directory reported by their IDE connection
    val procsWithoutChannel = processes.values.filter { proc ->
        proc.stateMachine.state.value.channelIdOrNull == null
    }.mapNotNull { proc ->
        val installationDir =
            proc.stateMachine.state.value.connectionOrNull?.intelliJToolInformation?.installationDirectory
                ?: return@mapNotNull null
        installationDir.toPath() to proc
    }.toMap()

    toolManager.model.collectLatest { toolsModel ->
        syncChannels(procsWithoutChannel, toolsModel)
    }
}
