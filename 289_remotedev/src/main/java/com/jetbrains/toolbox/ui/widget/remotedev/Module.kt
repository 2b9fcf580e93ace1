/*
 * Sets up a Koin module that registers two named workers for the remote-development widget. The
 * first registers a renderer factory for plugin widget sections. It prefers a renderer the plugin
 * registered in the root scope under a qualifier built from its raw plugin id, and otherwise uses
 * the default. The second turns the plugin prevention policy into a flag and hands it to the
 * onboarding action.
 */
package com.jetbrains.toolbox.ui.widget.remotedev

import com.jetbrains.toolbox.gateway.widget.RemoteEnvironmentProjects
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.plugins.PluginKind
import com.jetbrains.toolbox.platform.plugins.PluginPreventionPolicyProvider
import com.jetbrains.toolbox.platform.plugins.preventsAll
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import kotlinx.coroutines.flow.map
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val remoteDevWidgetModule = module {
    worker("managePluginWidgetSections") {
        val koin = this.koin
        // Resolved once when the worker runs, then shared by every default renderer the factory
        // builds.
        val remoteEnvironmentProjects: RemoteEnvironmentProjects = koinScope.get()
        registerPluginWidgetSections { provider ->
            try {
                val qualifier = pluginRendererQualifier(provider.id.rawPluginId)
                // A renderer registered by the plugin takes precedence over the default one
                val remoteRenderer = koin.scopeRegistry.rootScope.getOrNull<WidgetSectionRenderer>(qualifier) {
                    // The provider is passed as a definition parameter so the plugin's renderer
                    // can be built for that provider.
                    parametersOf(provider)
                }

                remoteRenderer ?: DefaultPluginWidgetSectionRenderer(provider, remoteEnvironmentProjects)
            } catch (e: Exception) {
                Logger.error(e, "Failed to get renderer for provider ${provider.id}, using fallback")
                DefaultPluginWidgetSectionRenderer(provider, remoteEnvironmentProjects)
            }
        }
    }
    worker("registerRemoteDevOnboardingAction") {
        val pluginPreventionPolicyProvider = koinScope.get<PluginPreventionPolicyProvider>()
        // For example, a policy that prevents all RemoteDevelopment plugins maps to false, and
        // each new policy emission yields a new flag.
        val gatewayEnabled = pluginPreventionPolicyProvider.policy.map {
            !it.preventsAll(PluginKind.RemoteDevelopment)
        }
        registerRemoteDevOnboardingAction(gatewayEnabled)
    }
}
