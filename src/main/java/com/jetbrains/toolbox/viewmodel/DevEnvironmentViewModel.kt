package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.ViewContentConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * A remote environment as its page shows it.
 */
interface DevEnvironmentViewModel {
  val state: StateFlow<RemoteEnvironmentViewState>

  /**
   * What the environment supports, as its provider reports it.
   */
  suspend fun getFeatures(): List<DevEnvironmentFeature>

  /**
   * How the provider wants the page laid out, or null for the default.
   */
  val viewConfig: ViewContentConfig?

  /**
   * Extra facts about the environment, shown as name and value pairs.
   */
  val additionalInformation: Map<LocalizableString, String>?

  /**
   * Renames the environment, or null when it cannot be renamed.
   */
  val renameCallback: ((String) -> Unit)?
}
