/*
 * Adapts one DevEnvironment from a DevEnvironmentProvider into the view model the UI observes. Its
 * state flow merges four of the environment's flows into a DevEnvironmentSnapshot and maps that to
 * a RemoteEnvironmentViewState, adding the provider's id, icon and colors. The remaining members
 * pass environment data through, and renaming is offered only when the environment allows it.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n

internal class DevEnvironmentViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val environment: DevEnvironment,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val providerViewManager: ProviderViewManager,
    private val coroutineScope: CoroutineScope,
    private val i18n: I18n,
) : DevEnvironmentViewModel {

    /**
     * The lambda receives one value from each flow in the order listed and packs them into a
     * snapshot before converting it.
     */
    override val state: StateFlow<RemoteEnvironmentViewState> = combineStates(
        environment.state,
        environment.agentState,
        environment.descriptionState,
        environment.name,
    ) { environment, agent, description, name ->
        toViewState(
            DevEnvironmentSnapshot(
                environment = environment,
                agent = agent,
                description = description,
                name = name,
            )
        )
    }

    override val viewConfig: ViewContentConfig = environment.viewContentConfig

    override val additionalInformation: Map<LocalizableString, String> = environment.additionalInformation

    /**
     * Because this is a getter, isRenameable is read on each access. Null tells the UI that
     * renaming is unavailable; otherwise the lambda forwards the new name to setName.
     */
    override val renameCallback: ((String) -> Unit)?
        get() = if (environment.isRenameable) {
            { newName -> environment.setName(newName) }
        } else {
            null
        }

    override suspend fun getFeatures(): List<DevEnvironmentFeature> {
        return environment.getFeatures()
    }

    /**
     * Only the name, environment, agent and description come from the snapshot. The id, transport
     * stats and actions are read from the environment itself: transport stats pass through the
     * settings-gated bandwidth model, and actions stay a state flow whose lists are mapped to
     * ActionModel using this i18n.
     */
    private fun toViewState(environmentSnapshot: DevEnvironmentSnapshot): RemoteEnvironmentViewState = RemoteEnvironmentViewState(
        id = environment.id,
        providerId = provider.id,
        name = environmentSnapshot.name,
        icon = provider.icon,
        environment = environmentSnapshot.environment,
        transportStats = providerViewManager.settingsGatedBandwidthModel(environment.transportStats),
        agent = environmentSnapshot.agent,
        description = environmentSnapshot.description,
        actions = environment.actions.mapState { actions -> actions.map { ActionModel.fromActionDescription(it, i18n) } },
        backgroundColors = provider.backgroundColors,
        islandColors = provider.islandColors,
    )
}
