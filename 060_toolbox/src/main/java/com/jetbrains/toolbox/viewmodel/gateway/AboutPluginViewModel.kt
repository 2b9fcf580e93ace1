/*
 * Exposes one plugin's about-page state as a StateFlow and starts installation when asked. The
 * state is rebuilt whenever the plugin manager's installed-plugin map or its per-plugin progress
 * map changes. The description, icon and built-in flag are captured once at construction. Only the
 * install progress and the installed flag vary over time.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AboutPluginViewModel(
  private val id: PluginId,
  private val icon: Image,
  private val pluginDescription: PluginDescription,
  private val pluginManager: PluginManager,
  private val coroutineScope: CoroutineScope,
  builtIn: Boolean
) {
  /**
   * Sharing starts eagerly, so the combine runs from construction for as long as coroutineScope
   * lives. The initial value reads both source flows' current values directly, so state holds the
   * same data from the start as the combine would produce.
   */
  val state: StateFlow<AboutPluginViewState> = combine(
    pluginManager.installedPlugins,
    pluginManager.installationProgress
  ) { installedPlugins: Map<PluginId, InstalledPlugin>, progresses: Map<PluginId, ActionProgress?> ->
    val isInstalled = installedPlugins.containsKey(id)

    AboutPluginViewState(
      pluginViewState = AvailablePluginViewState(
        id = id,
        pluginName = pluginDescription.name,
        pluginDescription = pluginDescription,
        icon = icon,
        builtIn = builtIn,
        installationProgress = progresses[id]
      ),
      isInstalled = isInstalled
    )
  }.stateIn(
    coroutineScope,
    SharingStarted.Eagerly,
    AboutPluginViewState(
      pluginViewState = AvailablePluginViewState(
        id = id,
        pluginName = pluginDescription.name,
        pluginDescription = pluginDescription,
        icon = icon,
        builtIn = builtIn,
        installationProgress = pluginManager.installationProgress.value[id]
      ),
      isInstalled = pluginManager.installedPlugins.value.containsKey(id)
    )
  )

  /**
   * Returns at once while installation runs in coroutineScope; callers see progress only through
   * state's installationProgress.
   */
  fun install() {
    coroutineScope.launch {
      pluginManager.install(id)
    }
  }
}
