/*
 * Describes an available tool's overview screen: a state flow to render, a versions view model,
 * and actions to install or update a distribution, cancel a channel's installation, or mark the
 * tool explored.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import kotlinx.coroutines.flow.StateFlow

interface AvailableToolMetaViewModel {

    val toolVersionsViewModel: ToolVersionsViewModel

    val state: StateFlow<AvailableToolMetaViewState>

    fun install(id: DistributionId, isUpdate: Boolean = false)

    fun cancelInstallation(channelId: ChannelId)

    fun explored()

    val isRemote: Boolean
}
