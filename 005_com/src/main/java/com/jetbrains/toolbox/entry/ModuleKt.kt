/*
 * Builds the application's root Koin dependency graph by pulling in the feature modules and adding
 * a few definitions of its own. The included modules supply the bindings that the local
 * definitions resolve with get, such as AvailableToolProvider and ToolManager. A FrontendLauncher
 * singleton is built eagerly when the Koin application starts, and it receives the container
 * itself so it can resolve further dependencies later. Two LlmFunction singletons are registered
 * under distinct string qualifiers so that both can exist under one interface type.
 */
@file:JvmName("ModuleKt")

package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.jbai.accountsJbAIModule
import com.jetbrains.toolbox.ai.chat.chatModule
import com.jetbrains.toolbox.ai.chat.ui.chatUiModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feature.mcp.builtin.mcpBuiltinModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.feature.mcp.server.mcpServerModule
import com.jetbrains.toolbox.feature.mcp.station.comms.server.mcpStationCommsServer
import com.jetbrains.toolbox.feature.mcp.ui.mcpUiModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.platform.keychain.platformKeychainModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Nothing here runs until the module is loaded into a Koin application. Apart from the
 * createdAtStart definition, each definition is built lazily on its first get, so a dependency
 * that is never requested is never constructed.
 */
val mainModule = module {
    // Loading mainModule also loads every module listed here. If a module is left out, its
    // bindings are not registered, and any get for them fails only when it is resolved, not when
    // the module is declared.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsJbaKeychainAuthManagerModule,
        accountsEnterpriseModule,
        accountsEnterpriseKeychainAuthManagerModule,
        accountsJbAIModule,
        licensesJbaModule,
        licenseModule,
        coreModule,
        diskUsageModule,
        dotDesktopFilesModule,
        dummyEnvironmentDescriptorModule,
        educationalModule,
        enterpriseModule,
        feedjetModule,
        feedModule,
        fileAssociationsWindowsModule,
        fleetCoreModule,
        fleetModule,
        frontendApiModule,
        intellijModule,
        interopModule,
        jbClientModule,
        macOSmodule,
        networkModule,
        openSshModule,
        openSshAskpassModule,
        packageExtractorsModule,
        projectModule,
        projectFleetModule,
        projectIntellijModule,
        projectVisualStudioModule,
        protocolHandlerModule,
        registrationWindowsModule,
        resharperModule,
        rhizomeModule,
        settingsModule,
        sharedStateModule,
        shellModule,
        shortcutsWindowsModule,
        stationCommunicationsModule,
        themeModule,
        toolsModule,
        chatModule,
        chatUiModule,
        uiModule,
        viewModelModule,
        patronusModule,
        patronusUiModule,
        mcpBuiltinModule,
        mcpServerModule,
        mcpStationCommsServer,
        mcpUiModule,
        mcpLlmModule,
        platformKeychainModule,
        llmEndpointsModule
    )

    // Because createdAtStart is true, Koin creates this instance as soon as the modules are loaded
    // instead of on first request. Any exception in the FrontendLauncher constructor therefore
    // appears during startup. It receives the whole container instead of specific dependencies.
    single(createdAtStart = true) { FrontendLauncher(getKoin()) }

    // LLM functions
    single<LlmFunction>(named("available_tools")) {
        // The "available_tools" qualifier tells this binding apart from the other LlmFunction. A
        // get<LlmFunction>() with no qualifier matches neither binding, so consumers must name the
        // one they want.
        AvailableToolsLlmFunction(get<AvailableToolProvider>())
    }
    single<LlmFunction>(named("installed_tools")) {
        // As a single, every lookup with the "installed_tools" qualifier returns the same
        // instance, built once from the ToolManager in the graph.
        InstalledToolsLlmFunction(get<ToolManager>())
    }
}
