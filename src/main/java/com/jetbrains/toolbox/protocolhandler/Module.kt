/*
 * Koin module that builds JetBrainsProtocolHandler from every ProtocolHandler binding in the
 * container, and registers the internal-mode, plugin reload and plugin uninstall handlers as
 * singletons.
 */
package com.jetbrains.toolbox.protocolhandler

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.gateway.ReloadPluginProtocolHandler
import com.jetbrains.toolbox.gateway.UninstallPluginProtocolHandler
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

val protocolHandlerModule = module {
  single {
    // getAll resolves every ProtocolHandler definition, so registering another handler in this
    // module is enough to make it reachable.
    JetBrainsProtocolHandler(
      getAll()
    )
  }

  // Each handler needs its own qualifier, because unqualified bindings of the same type would
  // clash.
  single<ProtocolHandler>(qualifier<InternalModeProtocolHandler>()) {
    InternalModeProtocolHandler(
      get<SettingsManager>(),
      get<Notifications>(),
      get<I18n>(),
      get<ExitTrigger>(),
      get<AppRestartInhibitor>(),
      get<OSIntegrationManager>()
    )
  }
  // jetbrains://toolbox/plugins/reload-plugin and uninstall-plugin (no copy of a module registers them).
  single<ProtocolHandler>(qualifier<ReloadPluginProtocolHandler>()) { ReloadPluginProtocolHandler(get(), get(), get()) }
  single<ProtocolHandler>(qualifier<UninstallPluginProtocolHandler>()) { UninstallPluginProtocolHandler(get(), get(), get()) }
}
