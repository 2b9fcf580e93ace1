/*
 * Renders a plugin's widget section from the provider's live environments and hints, showing an
 * empty-state section only when both are empty and otherwise the remote environment section with
 * its projects.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjects
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

internal class DefaultPluginWidgetSectionRenderer(
  private val provider: DevEnvironmentProvider,
  private val remoteEnvironmentProjects: RemoteEnvironmentProjects
) : WidgetSectionRenderer {
  @Composable
  override fun WidgetSectionRendererScope.render() {
    // A null environment list counts as empty, so a provider that has not reported any falls to
    // the empty section unless hints exist.
    val environments = provider.environments.collectAsState().value.orEmpty()
    val hints = provider.environmentHints.collectAsState().value
    if (environments.isEmpty() && hints.isEmpty()) {
      PluginEmptyWidgetSection(sectionId, provider)
    } else {
      RemoteProviderWidgetSection(
        pluginId = sectionId,
        provider = provider,
        environments = environments,
        projects = remoteEnvironmentProjects
      )
    }
  }
}
