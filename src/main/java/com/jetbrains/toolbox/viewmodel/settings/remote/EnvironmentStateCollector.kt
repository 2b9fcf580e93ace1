/*
 * Turns each incoming tool count into an AboutEnvironmentState and forwards it to the wrapped
 * collector. The OS, system and agent data stay fixed from construction. Core and storage checks
 * run against SystemRequirements.Remote, and any message they return is localized with the view
 * model's i18n state.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.checkCoreInfo
import com.jetbrains.toolbox.checkStorageInfo
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import kotlinx.coroutines.flow.FlowCollector

// Maps the number of installed tools to the environment's about state; the storage warning is only checked when the count is known.
internal class EnvironmentStateCollector(
    private val thisUnsafeFlow: FlowCollector<AboutEnvironmentState>,
    private val os: EnvironmentDto.OsDto,
    private val systemInfo: EnvironmentDto.SystemInfoDto,
    private val viewModel: RemoteAboutEnvironmentViewModel,
    private val env: EnvironmentDto
) : FlowCollector<Int?> {
    /**
     * Each value leads to exactly one downstream emission. A null count sets the storage message
     * to null, and a count becomes a flag: 0 gives false, 3 gives true.
     */
    override suspend fun emit(value: Int?) {
        // The state is rebuilt on every emit, so a language change appears only with the next
        // value.
        AboutEnvironmentState(
            os = OsInfo(os.type, os.presentableName),
            core = CoreInfo(
                systemInfo.cpuArch.name,
                systemInfo.cpuCores,
                systemInfo.totalMemoryBytes,
                systemInfo.checkCoreInfo(SystemRequirements.Remote)?.let { it.localize(viewModel.i18nState.value) }),
            storage = StorageInfo(
                systemInfo.freeDiskSpaceBytes,
                systemInfo.totalDiskSpaceBytes,
                value?.let { toolsNumber ->
                    systemInfo.checkStorageInfo(toolsNumber > 0, SystemRequirements.Remote)?.let {
                        // Localization runs only when the check returns a message.
                        it.localize(viewModel.i18nState.value)
                    }
                }
            ),
            agent = AgentInfo(env.agent.buildNumber)
        ).let { state -> thisUnsafeFlow.emit(state) }
    }
}
