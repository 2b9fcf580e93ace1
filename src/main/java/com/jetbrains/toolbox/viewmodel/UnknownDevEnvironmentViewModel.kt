package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownIslandColors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The page of an environment whose provider or environment is not known (written from its caller,
 * ProviderViewManagerImpl.environmentView): the id as name, unreachable, without agent, actions or features.
 */
class UnknownDevEnvironmentViewModel(devEnvironmentId: DevEnvironmentId, i18n: I18n) : DevEnvironmentViewModel {
  /**
   * Created once and never written again, so collectors only ever see this one value. The name and
   * provider id come straight from the id, the bandwidth flow completes without emitting anything,
   * and the actions list stays empty.
   */
  override val state: StateFlow<RemoteEnvironmentViewState> = MutableStateFlow(
    RemoteEnvironmentViewState(
      id = devEnvironmentId,
      devEnvironmentProviderId = devEnvironmentId.providerId,
      name = devEnvironmentId.environmentId,
      icon = null,
      environmentState = StandardRemoteEnvironmentState.Unreachable,
      bandwidthUsage = emptyFlow(),
      agentState = StandardAgentState.NoAgent,
      description = EnvironmentDescription.General(null),
      actions = MutableStateFlow(emptyList()),
      backgroundColors = unknownBackgroundColors,
      secondaryInformation = i18n.tr("Unknown environment"),
      islandColors = unknownIslandColors,
    )
  )

  /**
   * Nothing is fetched; each call returns an empty list.
   */
  override suspend fun getFeatures(): List<DevEnvironmentFeature> = emptyList()

  /**
   * Null: no custom view content is given for this page.
   */
  override val viewConfig: ViewContentConfig? = null

  /**
   * Null rather than an empty map, so there is nothing extra to list.
   */
  override val additionalInformation: Map<LocalizableString, String>? = null

  /**
   * Null, so callers have no rename callback to invoke.
   */
  override val renameCallback: ((String) -> Unit)? = null
}
