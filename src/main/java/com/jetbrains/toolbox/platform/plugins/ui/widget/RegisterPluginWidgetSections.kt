/*
 * Builds one widget tab for each plugin-backed dev environment provider and keeps it up to date.
 * For each provider entity, launchOnEach starts a job that creates a renderer and registers a
 * section placed before the "tools" section. While the section entity is in use, two collectors
 * run: one mirrors whether the provider has any environments into the section's content flag, and
 * the other copies the plugin's external-policy flag into the section's state. Each job then
 * suspends until it is cancelled.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.plugins.PluginEntity
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.model.WidgetTabPresentation
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import com.jetbrains.toolbox.ui.widget.state.WidgetSectionStateEntity
import fleet.kernel.change
import fleet.kernel.useEntity
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

/**
 * Builds a Koin qualifier by prefixing the raw plugin id, so the id "abc" gives the name
 * "pluginRenderer.abc".
 */
fun pluginRendererQualifier(rawPluginId: String): StringQualifier = named("pluginRenderer.${rawPluginId}")

/**
 * For each [PluginDevEnvironmentProviderEntity], registers a [WidgetSectionEntity] for its provider and keeps
 * the section's content flag and external-policy state in sync while the entity exists.
 */
fun CoroutineScope.registerPluginWidgetSections(createRenderer: (DevEnvironmentProvider) -> WidgetSectionRenderer) {
    launch(CoroutineName("plugin-widget-section-registration")) {
        each(PluginDevEnvironmentProviderEntity).launchOnEach { entity ->
            val pluginId = entity.plugin.pluginId
            val devEnvProvider = entity.provider
            Logger.debug("PluginSectionWorker: Setting up section for $pluginId")
            val sectionId = SectionId(pluginId)
            val tabPresentation = WidgetTabPresentation(title = devEnvProvider.name.notr())
            val renderer = createRenderer(devEnvProvider)
            // A null environment list counts as having no content, the same as an empty one; only
            // a non-empty list gives true.
            val initialHasContent = devEnvProvider.environments.value?.isNotEmpty() == true
            // The section is registered inside a change transaction, so its entity exists before
            // useEntity attaches the collectors to it.
            val sectionEntity = change {
                WidgetSectionEntity.register(
                    sectionId = sectionId,
                    tabPresentation = tabPresentation,
                    renderer = renderer,
                    order = WidgetSectionOrder.Before(SectionId("tools")),
                    hasContent = initialHasContent,
                )
            }
            useEntity(sectionEntity) { section ->
                launch(CoroutineName("plugin-widget-section-has-content-$pluginId")) {
                    // Because of distinctUntilChanged, a transaction runs only when the flag
                    // flips; lists of 2 and then 3 environments emit true only once.
                    devEnvProvider.environments
                        .map { it?.isNotEmpty() == true }
                        .distinctUntilChanged()
                        .collect { hasContent ->
                            change { section.updateHasContent(hasContent) }
                        }
                }
                // Track allowedByExternalPolicy from the plugin entity and apply it to the section state.
                launch(CoroutineName("plugin-widget-section-external-policy-$pluginId")) {
                    // The query yields null until both the plugin entity and the section state
                    // entity are found, and filterNotNull drops those nulls, so the policy flag is
                    // written only once both exist.
                    query {
                        val pluginEntity = PluginEntity.find(pluginId) ?: return@query null
                        val stateEntity = WidgetSectionStateEntity.find(sectionId) ?: return@query null
                        stateEntity to pluginEntity.allowedByExternalPolicy
                    }.asValuesFlow()
                        .filterNotNull()
                        .distinctUntilChanged()
                        .collect { (stateEntity, allowed) ->
                            change { stateEntity.setAllowedByExternalPolicy(allowed) }
                        }
                }
                // Keeps the useEntity block suspended so both collectors keep running; if the
                // block returned, they would stop.
                awaitCancellation()
            }
        }
        // Keeps the registration coroutine alive so launchOnEach goes on reacting to provider
        // entities added later.
        awaitCancellation()
    }
}
