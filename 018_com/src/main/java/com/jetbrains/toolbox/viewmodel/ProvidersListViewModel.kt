/*
 * Maps the environment manager's provider list, through mapState, into a list of row view states,
 * converting every provider again whenever a new list is produced.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.tools.image.ImageManager

class ProvidersListViewModel(
  devEnvironmentManager: DevEnvironmentManager,
  private val pluginManager: PluginManager,
  private val imageManager: ImageManager
) {
  val state = devEnvironmentManager.providers.mapState {
    it.map(this::createViewState)
  }
  private fun createViewState(provider: DevEnvironmentProvider): ProvidersListViewState {
    // Single-environment providers must expose exactly that environment
    val singleEnvironmentId = provider.takeIf { it.isSingleEnvironment }?.let {
      // Uses the first environment's id; a null or empty environments value throws
      // IllegalStateException naming the provider.
      it.environments.value?.firstOrNull()?.id
      ?: error("There's no single environment in provider: ${provider.id}")
    }
    var icon = provider.icon
    // The provider's own icon wins; the installed plugin's icon is only a fallback and may itself
    // be null.
    if (icon == null) {
      icon = pluginManager.get(PluginId(provider.id))?.icon
    }
    return ProvidersListViewState(provider.id, provider.name, icon, singleEnvironmentId = singleEnvironmentId)
  }

}
