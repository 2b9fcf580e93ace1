/*
 * Builds the Koin module for test access, which registers definitions only when the test-access
 * check passes and is otherwise empty. When enabled, it declares three singletons: a protocol
 * handler, a command executor wired to many application services, and a webserver extension that
 * receives that executor. The extension and the handler are also bound to their interface types,
 * so they can be resolved as a WebserverExtension or ProtocolHandler.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.WebserverExtension
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * A custom getter runs on every access, so each read re-checks the flag and returns a new Module
 * instance.
 */
val tbeTestAccess: Module
  get() = module {
    // Returning from the module lambda leaves the module with no definitions and skips the log
    // line.
    if (!isTbeTestAccessEnabled()) return@module

    Logger.info("Toolbox test access is enabled")

    // Registered under its own type and as a ProtocolHandler.
    single {
      TestJetBrainsProtocolHandler()
    } bind ProtocolHandler::class

    // Both configManager and enterpriseConfigManager resolve the same
    // EnterpriseConfigManager definition.
    single {
      // Each get<> is resolved when this singleton is first created, so every dependency must be
      // defined in another loaded module or Koin throws at that point.
      TbeTestCommandExecutor(
        endUserAgreementManager = get<EndUserAgreementManager>(),
        storageManager = get<StorageManager>(),
        availableToolProvider = get<AvailableToolProvider>(),
        toolManager = get<ToolManager>(),
        accountManager = get<AccountManager>(),
        configManager = get<EnterpriseConfigManager>(),
        invitationManager = get<EnterpriseInvitationManager>(),
        osIntegrationManager = get<OSIntegrationManager>(),
        uiGlobalState = get<UIGlobalState>(),
        toolLauncher = get<ToolLauncher>(),
        enterpriseAccountProvider = get<ToolboxEnterpriseAccountProvider>(),
        enterpriseConfigManager = get<EnterpriseConfigManager>(),
        applicationsRefresher = get<ApplicationsRefresher>(),
        coroutineScope = get<CoroutineScope>(),
      )
    }

    single {
      // Because the executor is a single, the extension receives the same instance as any other
      // consumer of TbeTestCommandExecutor.
      TbeTestAccessWebserverExtension(commandExecutor = get<TbeTestCommandExecutor>())
    } bind WebserverExtension::class
  }
