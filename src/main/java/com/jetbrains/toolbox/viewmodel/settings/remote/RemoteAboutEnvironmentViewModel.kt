/*
 * Publishes the About-environment settings state for a remote environment: the flow fetches the
 * environment info, then hands every installed-tool count to EnvironmentStateCollector, which
 * emits states into the flow. The flow starts eagerly in publishCoroutineScope and begins as null,
 * so readers see null until the first state arrives.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

class RemoteAboutEnvironmentViewModel(
    private val settingsService: SettingsService,
    private val remoteToolService: ToolManipulationService,
    internal val i18nState: StateFlow<I18n>,
    envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope,
) : SettingsViewModel.AboutEnvironment {

    /**
     * The environment info is read once; every installed-tool count then rebuilds the state
     * (EnvironmentStateCollector), as the storage warning depends on whether any tool is installed.
     */
    override val state: StateFlow<AboutEnvironmentState?> = flow {
        // Runs once, as soon as the eager collection starts; if it throws, state keeps its null
        // initial value.
        val env = settingsService.getEnvironmentInfo()
        // The collector gets this flow's FlowCollector so it can emit states, and collection lasts
        // as long as the count flow does.
        remoteToolService.getInstalledToolsNumber()
            .collect(EnvironmentStateCollector(this, env.osDto, env.systemInfoDto, this@RemoteAboutEnvironmentViewModel, env))
    }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)
}
