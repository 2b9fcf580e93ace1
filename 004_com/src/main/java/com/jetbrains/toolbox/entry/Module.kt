/*
 * Assembles the application's root Koin dependency graph. mainModule pulls in the definitions of
 * every feature and platform module listed in includes, so loading this one module registers the
 * whole graph. It then adds three bindings of its own: an eagerly built FrontendLauncher, and two
 * LlmFunction implementations that are told apart only by name qualifiers. None of these
 * definitions is instantiated until a Koin application loads mainModule. Even then, only the
 * launcher is built right away.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jbai.accountsJbAIModule
import com.jetbrains.toolbox.accounts.google.googleAccountModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.fleet.core.fleetCoreModule
import com.jetbrains.toolbox.fleet.fleetModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.fleet.projectFleetModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.ai.chat.chatModule
import com.jetbrains.toolbox.ai.chat.ui.chatUiModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.feature.mcp.applications.mcpApplicationsModule
import com.jetbrains.toolbox.feature.mcp.builtin.mcpBuiltinModule
import com.jetbrains.toolbox.feature.mcp.client.mcpClientModule
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
import com.jetbrains.toolbox.feature.mcp.llm.mcpLlmModule
import com.jetbrains.toolbox.feature.mcp.server.mcpServerModule
import com.jetbrains.toolbox.feature.mcp.station.comms.server.mcpStationCommsServer
import com.jetbrains.toolbox.feature.mcp.ui.mcpUiModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.keychain.platformKeychainModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.xgate.impl.platformXGateModule
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Root module: loading it is enough to register each included module's definitions too, because
 * includes folds them into the same load.
 */
val mainModule = module {
    // A new feature module must be listed here, or its definitions are never loaded. Any get() of
    // its types then fails when the first instance that depends on them is created. OS-specific
    // modules, such as macOS, Windows registration and .desktop files, are included
    // unconditionally alongside the cross-platform ones. So any platform gating has to happen
    // inside those modules or their bindings, not here.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsJbaKeychainAuthManagerModule,
        accountsEnterpriseModule,
        accountsEnterpriseKeychainAuthManagerModule,
        accountsJbAIModule,
        googleAccountModule,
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
        mcpApplicationsModule,
        mcpBuiltinModule,
        mcpClientModule,
        mcpConfigModule,
        mcpHostModule,
        mcpLlmModule,
        mcpServerModule,
        mcpStationCommsServer,
        mcpUiModule,
        platformHttpClientModule,
        platformKeychainModule,
        platformOAuthInternalModule,
        platformOsProtocolHandlerModule,
        platformXGateModule,
        llmEndpointsModule,
        toolsTroubleshootingModule
    )

    // createdAtStart makes Koin build this singleton as soon as the module is loaded, not on its
    // first lookup. So it is constructed even if nothing ever injects it, and a failure in its
    // constructor surfaces during startup. It receives the Koin container itself, so it can
    // resolve further dependencies on its own, and later.
    single(createdAtStart = true) { FrontendLauncher(getKoin()) }
    // Bound under the qualifier "available_tools". Both functions here share the LlmFunction type,
    // so consumers must request each one by name. An unqualified get<LlmFunction>() matches
    // neither of them. AvailableToolProvider is resolved when this singleton is first created, not
    // when the module loads.
    single<LlmFunction>(named("available_tools")) { AvailableToolsLlmFunction(get<AvailableToolProvider>()) }
    // Same pattern under the "installed_tools" qualifier, with ToolManager resolved on first
    // creation. The qualifier strings are the only link to consumers, so renaming one here must be
    // matched wherever it is requested.
    single<LlmFunction>(named("installed_tools")) { InstalledToolsLlmFunction(get<ToolManager>()) }
}
