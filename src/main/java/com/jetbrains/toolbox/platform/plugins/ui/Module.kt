/*
 * Defines a Koin module that brings in the core plugin bindings and starts three named workers for
 * the plugin UI. One worker gives each dev environment provider a widget section renderer. It
 * first looks up a plugin-specific binding by qualifier, and uses the default renderer when there
 * is none or the lookup throws. The other two workers derive a boolean flow from the plugin
 * prevention policy and pass it to the onboarding action and to the uninstall reset.
 */
package com.jetbrains.toolbox.platform.plugins.ui

import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicyProvider
import com.jetbrains.toolbox.platform.plugins.pluginsModule
import com.jetbrains.toolbox.platform.plugins.preventsAll
import com.jetbrains.toolbox.platform.plugins.ui.widget.DefaultPluginWidgetSectionRenderer
import com.jetbrains.toolbox.platform.plugins.ui.widget.pluginRendererQualifier
import com.jetbrains.toolbox.platform.plugins.ui.widget.registerPluginWidgetSections
import com.jetbrains.toolbox.platform.plugins.ui.widget.registerRemoteDevOnboardingAction
import com.jetbrains.toolbox.platform.plugins.ui.widget.resetManualDisableOnUninstall
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import kotlinx.coroutines.flow.map
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * Includes [pluginsModule] and registers the workers that manage plugin widget sections,
 * the remote development onboarding action and the reset of manual disables on uninstall.
 */
val pluginsUiModule: Module = module {
  includes(pluginsModule)

  worker("managePluginWidgetSections") {
    // The Koin instance is captured once, so the lambda can resolve a renderer every time it is
    // called with a provider.
    val koin = koinScope.getKoin()
    registerPluginWidgetSections { provider: DevEnvironmentProvider ->
      try {
        // A plugin may register its own renderer; otherwise the default one is used
        val qualifier = pluginRendererQualifier(provider.id.rawPluginId)
        // The provider goes to the plugin's factory as a parameter; getOrNull returns null when
        // nothing is bound under the qualifier.
        koin.getOrNull<WidgetSectionRenderer>(qualifier) { parametersOf(provider) }
          ?: DefaultPluginWidgetSectionRenderer(provider)
      } catch (e: Exception) {
        // Any exception from resolving or building the renderer is logged, and the default
        // renderer is used rather than the exception being propagated.
        Logger.error(e, "Failed to get renderer for provider ${provider.id}, using fallback")
        DefaultPluginWidgetSectionRenderer(provider)
      }
    }
  }

  worker("registerRemoteDevOnboardingAction") {
    // true unless the policy prevents all remote development plugins
    val onboardingEnabled = koinScope.get<PluginPreventionPolicyProvider>()
      .policy.map { !it.preventsAll(PluginKind.RemoteDevelopment) }
    registerRemoteDevOnboardingAction(onboardingEnabled)
  }

  worker("resetManualDisableOnUninstall") {
    // This is the same mapping as in the onboarding worker, and it is recomputed each time the
    // policy flow emits.
    val onboardingEnabled = koinScope.get<PluginPreventionPolicyProvider>()
      .policy.map { !it.preventsAll(PluginKind.RemoteDevelopment) }
    resetManualDisableOnUninstall(onboardingEnabled)
  }
}
