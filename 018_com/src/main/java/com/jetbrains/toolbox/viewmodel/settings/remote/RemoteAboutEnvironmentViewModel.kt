package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class RemoteAboutEnvironmentViewModel(private val settingsService: SettingsService, envCoroutineScope: CoroutineScope) :
    SettingsViewModel.AboutEnvironment {

    /**
     * State is built from one suspending getEnvironmentInfo call run in envCoroutineScope; the
     * snapshot is wrapped once and nothing here refreshes it.
     */
    override val state: StateFlow<AboutEnvironmentState> = createFromSuspending(envCoroutineScope, null) {
        val env = settingsService.getEnvironmentInfo()
        val os = env.os
        val systemInfo = env.systemInfo
        // Memory and disk sizes are passed on as raw byte counts, unconverted, so any unit
        // formatting is left to whoever reads the state.
        SingleStateFlow<AboutEnvironmentState>(
            AboutEnvironmentState(
                OsInfo(os.type, os.presentableName),
                CoreInfo(systemInfo.cpuArch, systemInfo.cpuCores, systemInfo.totalMemoryBytes),
                StorageInfo(systemInfo.freeDiskSpaceBytes, systemInfo.totalDiskSpaceBytes),
                AgentInfo(env.agent.buildNumber)
            )
        )
    }
}
