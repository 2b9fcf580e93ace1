/*
 * Renders a provider's widget section by observing its environments flow and choosing between an
 * empty-state section and one that lists the environments.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRendererScope

class DefaultPluginWidgetSectionRenderer(
    private val provider: DevEnvironmentProvider,
) : WidgetSectionRenderer {

    @Composable
    override fun WidgetSectionRendererScope.render() {
        // A null value from the flow counts as an empty list, so both cases show the empty
        // section.
        val environments = provider.environments.collectAsState().value ?: emptyList()

        if (environments.isEmpty()) {
            PluginEmptyWidgetSection(sectionId, provider)
        } else {
            PluginWidgetSection(sectionId, provider, environments)
        }
    }
}
