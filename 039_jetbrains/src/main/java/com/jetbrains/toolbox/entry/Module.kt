/*
 * Builds the application's root Koin module by merging the account, licensing, feature, project,
 * MCP, platform and IDE modules, then adds a few application-level bindings. Those bindings are an
 * eagerly created frontend launcher, two LLM functions told apart by name qualifiers, and three
 * askpass values keyed by the names in AskpassKoinDependencies. The askpass socket id is drawn
 * once, when the module object is built, and both the id binding and the socket path binding
 * capture it, so they always describe the same socket. Every definition except the launcher is
 * built lazily, on its first lookup.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.google.googleAccountModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.jbai.accountsJbAIModule
import com.jetbrains.toolbox.ai.chat.chatModule
import com.jetbrains.toolbox.ai.chat.ui.chatUiModule
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.embark.embarkModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feature.mcp.applications.mcpApplicationsModule
import com.jetbrains.toolbox.feature.mcp.builtin.mcpBuiltinModule
import com.jetbrains.toolbox.feature.mcp.client.mcpClientModule
import com.jetbrains.toolbox.feature.mcp.config.mcpConfigModule
import com.jetbrains.toolbox.feature.mcp.host.mcpHostModule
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
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.keychain.platformKeychainModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.platform.notifications.notificationsModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.koin.platformOsModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.xgate.impl.platformXGateModule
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
import com.jetbrains.toolbox.snap.snapModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.util.getAskpassExecutableLocations
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.vscode.enterprise.vscodeEnterpriseModule
import com.jetbrains.toolbox.vscode.vscodeModule
import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The opt-in is needed because kotlin.uuid.Uuid, used below for the socket id, is still marked
 * experimental in the standard library.
 */
@OptIn(ExperimentalUuidApi::class)
val mainModule: Module = module {
    // Koin flattens all of these into one set of definitions when it starts, so a type bound under
    // the same qualifier in two of them would clash. Each binding should therefore come from a
    // single module.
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
        embarkModule,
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
        notificationsModule,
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

        platformBackgroundTaskSchedulerModule,
        platformDaemonModule,
        platformHttpClientModule,
        platformKeychainModule,
        platformOAuthInternalModule,
        platformOsModule,
        platformOsProtocolHandlerModule,
        platformXGateModule,
        llmEndpointsModule,

        toolsTroubleshootingModule,

        vscodeModule,
        vscodeEnterpriseModule,
        snapModule,
    )

    // Setting createdAtStart makes Koin build the launcher as soon as the container starts, not on
    // first lookup. The launcher receives the Koin instance itself, so it can resolve other
    // definitions later instead of taking them as constructor arguments.
    single<FrontendLauncher>(createdAtStart = true) { FrontendLauncher(koin = getKoin()) }
    // The name qualifier lets several LlmFunction singletons coexist. A lookup must pass the same
    // name, "available_tools" here, to get this one, and a plain get<LlmFunction>() does not match
    // either of these qualified bindings.
    single<LlmFunction>(named("available_tools")) {
        // AvailableToolsFacade is resolved only when this function is first requested, so the
        // facade's module must be loaded by then but may appear anywhere in the list above.
        AvailableToolsLlmFunction(
            availableTools = get<AvailableToolsFacade>()
        )
    }
    // Second LlmFunction binding, selected by "installed_tools". It is built on first lookup, like
    // the first one.
    single<LlmFunction>(named("installed_tools")) {
        // ToolManager is passed positionally, because this constructor call names no parameter.
        InstalledToolsLlmFunction(
            get<ToolManager>()
        )
    }

    // This runs once, when the module is built, not each time a binding is resolved, so the value
    // is fixed for the life of the process. A UUID string has the form 8-4-4-4-12 hex digits, so
    // substring(0, 8) keeps the first group. For example, "3f2a9c1e-…" becomes "3f2a9c1e", which
    // is eight hex characters.
    val socketUuid = Uuid.random().toString().substring(0, 8)
    // The bound String is the captured value from above, so any number of lookups return the same
    // id.
    single<String>(named(AskpassKoinDependencies.UUID)) { socketUuid }
    // The socket file name is "s-" plus the id, e.g. "s-3f2a9c1e". It is ten characters long, and
    // getSocketPath places it relative to WellKnownPaths. The path is computed on first lookup and
    // then cached as a singleton, and it ends with the same id that the UUID binding returns.
    single<Path>(named(AskpassKoinDependencies.SOCKET_PATH)) {
        UnixDomainSocketsUtil.getSocketPath(get<WellKnownPaths>(), "s-$socketUuid").toNioPath()
    }
    // The candidate askpass executable locations come from OSIntegrationManager on first lookup
    // and are converted one by one to java.nio Path values, keeping their order. If the manager
    // returns no locations, the bound list is empty.
    single<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
        // The conversion with toNioPath is needed because the List<Path> binding expects
        // java.nio.file.Path elements, which is the type this module imports.
        getAskpassExecutableLocations(get<OSIntegrationManager>())
            .map { it.toNioPath() }
    }
}
