/*
 * For every plugin dev-environment provider entity, this registers a widget section placed before
 * the "tools" section and keeps two parts of its state up to date. registerPluginWidgetSections
 * starts one worker per entity. Each worker registers the section inside a change block, then,
 * within useEntity, starts trackHasContent and mirrorExternalPolicy as child coroutines.
 * trackHasContent derives the content flag from the provider's environment and hint flows.
 * mirrorExternalPolicy copies the plugin's external-policy flag onto the section's state entity.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginDevEnvironmentProviderEntity
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

/**
 * Koin qualifier for the renderer of the given plugin.
 */
fun pluginRendererQualifier(rawPluginId: String): StringQualifier = named("pluginRenderer.$rawPluginId")

/**
 * Registers a widget section for each [PluginDevEnvironmentProviderEntity], titled after its provider,
 * and keeps the section's content flag and external policy state in sync while the entity lives.
 */
fun CoroutineScope.registerPluginWidgetSections(
  createRenderer: (provider: DevEnvironmentProvider) -> WidgetSectionRenderer,
) {
  launch(CoroutineName("plugin-widget-section-registration")) {
    val providers = each(PluginDevEnvironmentProviderEntity)
    providers.launchOnEach { pluginEnvProvider ->
      val pluginId = pluginEnvProvider.plugin.pluginId
      val provider = pluginEnvProvider.provider
      val sectionId = SectionId(pluginId)

      Logger.debug("PluginSectionWorker: Setting up section for $pluginId")

      // The initial flag is computed from the current flow values, so the section is correct
      // before either watcher emits.
      val entity = change {
        WidgetSectionEntity.register(
          sectionId = sectionId,
          presentation = WidgetTabPresentation(title = provider.name.notr()),
          renderer = createRenderer(provider),
          order = WidgetSectionOrder.Before(SectionId("tools")),
          initialHasContent = sectionHasContent(
            provider.environments.value,
            provider.environmentHints.value
          ),
        )
      }

      entity.useEntity {
        trackHasContent(pluginId, provider, it)
        mirrorExternalPolicy(pluginId, sectionId)
        // Suspending here keeps the useEntity block open, and with it the two coroutines launched
        // in its scope.
        awaitCancellation()
      }
    }

    // Keeps the registration coroutine alive so launchOnEach keeps serving provider entities.
    awaitCancellation()
  }
}

/**
 * True when either list has an element, and a null environment list counts as empty: null with one
 * hint gives true, while null with no hints gives false.
 */
internal fun sectionHasContent(
  environments: List<com.jetbrains.toolbox.gateway.DevEnvironment>?,
  hints: List<EnvironmentHint>,
): Boolean = !environments.isNullOrEmpty() || hints.isNotEmpty()

internal fun CoroutineScope.trackHasContent(
  pluginId: String,
  provider: DevEnvironmentProvider,
  section: WidgetSectionEntity,
) {
  launch(CoroutineName("plugin-widget-section-has-content-$pluginId")) {
    // combine waits for both flows, then recomputes on every change of either.
    // distinctUntilChanged lets only real flips reach the transaction, so two successive non-empty
    // environment updates cause just one write.
    combine(provider.environments, provider.environmentHints) { environments, hints ->
      sectionHasContent(environments, hints)
    }.distinctUntilChanged().collect { hasContent ->
      change {
        section.updateHasContent(hasContent)
      }
    }
  }
}

internal fun CoroutineScope.mirrorExternalPolicy(pluginId: String, sectionId: SectionId) {
  launch(CoroutineName("plugin-widget-section-external-policy-$pluginId")) {
    // Yields null while the plugin or the section state entity is missing. filterNotNull drops
    // those nulls, so the flag is written only when both entities exist, and unchanged pairs are
    // skipped.
    query {
      val plugin = PluginEntity.find(pluginId) ?: return@query null
      val section = WidgetSectionStateEntity.find(sectionId) ?: return@query null
      section to plugin.allowedByExternalPolicy
    }
      .asValuesFlow()
      .filterNotNull()
      .distinctUntilChanged()
      .collect { (section, allowedByExternalPolicy) ->
        change {
          section.setAllowedByExternalPolicy(allowedByExternalPolicy)
        }
      }
  }
}
