package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.webserver.WebserverExtension
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/**
 * A getter rather than a stored value, so the flag is read and a fresh Module is built each time
 * this property is accessed.
 */
val tbeTestAccess: Module
  get() = module {
    // When test access is off, the module stays empty and loading it registers nothing.
    if (!isTbeTestAccessEnabled) return@module

    Logger.info("Toolbox test access is enabled")

    // Registered under its own type, which the executor below requests, and also as a
    // ProtocolHandler.
    single {
      TestJetBrainsProtocolHandler()
    } bind ProtocolHandler::class

    // Both enterpriseConfigManager and enterpriseConfigManager2 resolve the same
    // EnterpriseConfigManager definition.
    single {
      TbeTestCommandExecutor(
        endUserAgreementManager = get<EndUserAgreementManager>(),
        storageManager = get<StorageManager>(),
        availableToolProvider = get<AvailableToolProvider>(),
        toolManager = get<ToolManager>(),
        accountManager = get<AccountManager>(),
        enterpriseConfigManager = get<EnterpriseConfigManager>(),
        enterpriseInvitationManager = get<EnterpriseInvitationManager>(),
        urlHandler = get<UrlHandler>(),
        uiGlobalState = get<UIGlobalState>(),
        windowManager = get<WindowManager>(),
        toolLauncher = get<ToolLauncher>(),
        enterpriseConfigManager2 = get<EnterpriseConfigManager>(),
        applicationsRefresher = get<ApplicationsRefresher>(),
        exitTrigger = get<ExitTrigger>(),
        remoteDevCommandExecutor = get<RemoteDevCommandExecutor>(),
        toolboxVersionDialogProvider = get<ToolboxVersionUpdateDialogProvider>(),
        testJetBrainsProtocolHandler = get<TestJetBrainsProtocolHandler>(),
        intellijDirectoriesPathResolver = get<IntellijDirectoriesPathResolver>(),
      )
    }

    // Bound as a WebserverExtension so it can be resolved by that type. It carries the command
    // executor.
    single {
      TbeTestAccessWebserverExtension(commandExecutor = get<TbeTestCommandExecutor>())
    } bind WebserverExtension::class

    // This unqualified definition is built from the "fleetToolManager" and "ideaToolManager"
    // qualified ones. Those are separate keys, so it does not resolve itself.
    single<ToolCounterpartManager> {
      ToolCounterpartManagerImpl(
        wrapperToolManager = get<ToolCounterpartManager>(named("fleetToolManager")),
        counterpartToolManager = get<ToolCounterpartManager>(named("ideaToolManager")),
      )
    }

    // Receives the unqualified ToolCounterpartManager defined above.
    single<RemoteDevCommandExecutor> {
      RemoteDevCommandExecutor(
        environmentViewManagerFactory = get<EnvironmentViewManagerFactory>(),
        devEnvironmentManager = get<DevEnvironmentManager>(),
        toolManager = get<ToolManager>(),
        toolCounterpartManager = get<ToolCounterpartManager>(),
        accountManager = get<AccountManager>(),
      )
    }

    single<ToolboxAgentDistributionProvider> {
      CustomizableAgentDistributionProvider()
    }
  }
