/*
 * Builds the live view state for one remote dev environment by merging the environment's own state
 * flows with system info and an installed tool count read from its agent. A coroutine started at
 * construction fetches those two values again whenever the agent interfaces change, and clears
 * both when the interfaces become null. The combined flow then rebuilds the whole view state
 * through toViewState each time any of its six inputs emits. Most other members pass environment
 * properties straight through; the rename callback is offered only for renameable environments.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * View model for [DevEnvironment]
 *
 * @param environment the dev environment the view model is based on
 * @param provider the dev environment provider
 * @param coroutineScope CoroutineScope associated with the environment
 */
class DevEnvironmentViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val environment: DevEnvironment,
    private val providerViewManager: ProviderViewManager,
    private val coroutineScope: CoroutineScope,
    private val i18n: I18n
) : DevEnvironmentViewModel {

    /**
     * Both values start as null and stay null until agent interfaces first arrive, so view states
     * built before then carry no low resources warning.
     */
    private val environmentInfo = MutableStateFlow<EnvironmentDto?>(null)
    private val environmentInstalledToolsNumber = MutableStateFlow<Int?>(null)

    init {
        // collectLatest cancels the block still running for the previous interfaces when new ones
        // arrive, so results for stale interfaces are not kept.
        coroutineScope.launch {
            // Refresh system info and installed tool count whenever the agent interfaces change
            environment.rawInterfaces.collectLatest { rawInterfaces ->
                if (rawInterfaces == null) {
                    // Clearing both values when the interfaces go away makes the low resources
                    // warning disappear instead of reflecting an agent that is no longer
                    // reachable.
                    environmentInfo.value = null
                    environmentInstalledToolsNumber.value = null
                    return@collectLatest
                }
                environmentInfo.value = rawInterfaces.settingsService.getEnvironmentInfo()
                // Only the size of the list is kept, and toViewState uses it solely to tell
                // whether any tools are installed.
                environmentInstalledToolsNumber.value = rawInterfaces.remoteToolService.getLatestOrderedInstalledTools().size
            }
        }
    }

    /**
     * Inside this lambda the parameter named environment is the RemoteEnvironmentState and hides
     * the DevEnvironment property; toViewState reads that property through its own scope.
     */
    override val state: StateFlow<RemoteEnvironmentViewState> = combineStates(
        environment.state,
        environment.agentState,
        environment.descriptionState,
        environment.name,
        environmentInfo,
        environmentInstalledToolsNumber
    ) { environment: RemoteEnvironmentState, agent: AgentState, descriptionState: EnvironmentDescription, name: String, info: EnvironmentDto?, installedToolsNumber: Int? ->
        toViewState(
            DevEnvironmentSnapshot(environment, agent, descriptionState, name),
            info,
            installedToolsNumber,
        )
    }

    override suspend fun getFeatures(): List<DevEnvironmentFeature> = environment.getFeatures()

    override val viewConfig: ViewContentConfig? = environment.viewContentConfig

    override val additionalInformation: Map<LocalizableString, String>? = environment.additionalInformation

    /**
     * isRenameable is checked on every read and a new lambda is built each time, so a null result
     * tells the view that renaming is not offered.
     */
    override val renameCallback: ((String) -> Unit)?
        get() = if (environment.isRenameable) {
            { newName -> environment.setName(newName) }
        } else null

    /**
     * Actions are mapped with mapState and stay a live flow. The warning is null when the tool
     * count or system info is missing; otherwise, for example, a count of 0 passes
     * hasInstalledTools as false to checkAgainst with the remote requirements.
     */
    private fun toViewState(
        environmentSnapshot: DevEnvironmentSnapshot,
        environmentInfo: EnvironmentDto?,
        installedToolsNumber: Int?
    ): RemoteEnvironmentViewState = RemoteEnvironmentViewState(
        id = environment.id,
        devEnvironmentProviderId = provider.id,
        name = environmentSnapshot.name,
        icon = provider.icon?.image,
        environmentState = environmentSnapshot.environment,
        bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(environment.transportStats),
        agentState = environmentSnapshot.agent,
        description = environmentSnapshot.description,
        actions = environment.actions.mapState { it.map { action -> ActionModel.fromActionDescription(action, i18n) } },
        backgroundColors = provider.backgroundColors,
        lowResourcesWarning = installedToolsNumber?.let { toolsNumber ->
            environmentInfo?.systemInfoDto?.checkAgainst(
                hasInstalledTools = toolsNumber > 0,
                requirements = SystemRequirements.Remote
            )
        },
        islandColors = provider.islandColors
    )
}
