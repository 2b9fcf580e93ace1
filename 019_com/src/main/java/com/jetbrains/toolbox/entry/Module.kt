/*
 * Builds the application's root Koin module, which merges many feature and platform modules and
 * adds a few bindings of its own. It eagerly creates a FrontendLauncher when the container starts.
 * It registers two named LlmFunction implementations backed by AvailableToolsFacade and
 * ToolManager. It also wires the askpass dependencies: a short random identifier and a socket path
 * built from that same identifier, which stay consistent because both definitions read one value
 * captured when the module is built. A list of askpass executable locations comes from
 * OSIntegrationManager.
 */
package com.jetbrains.toolbox.entry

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
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.toolbox.opensshAskpass.AskpassKoinDependencies
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.patronus.patronusModule
import com.jetbrains.toolbox.patronus.ui.patronusUiModule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.keychain.platformKeychainModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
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

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The opt-in is required because kotlin.uuid.Uuid is an experimental standard-library API. Without
 * it, the Uuid.random() call inside this module would not compile cleanly.
 */
@OptIn(ExperimentalUuidApi::class)
val mainModule = module {
    // Every definition in the listed modules becomes part of mainModule. Starting Koin with
    // mainModule alone therefore loads the whole graph, and definitions here can resolve types
    // bound in any included module, such as WellKnownPaths, ToolManager or OSIntegrationManager.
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

    // Because createdAtStart is true, Koin builds this singleton as soon as the container starts,
    // not on the first lookup. The launcher receives the Koin instance itself, so it can resolve
    // further dependencies later instead of taking them through its constructor.
    single<FrontendLauncher>(createdAtStart = true) { FrontendLauncher(getKoin()) }
    // Both LlmFunction bindings share one type, so each carries a distinct qualifier
    // ("available_tools" here, "installed_tools" below). A lookup must name the qualifier to reach
    // a specific one, and a duplicate qualifier for the same type would collide.
    single<LlmFunction>(named("available_tools")) { AvailableToolsLlmFunction(get<AvailableToolsFacade>()) }
    // This binding mirrors the one above but wraps ToolManager, so it reports on installed tools
    // rather than the available-tools catalogue.
    single<LlmFunction>(named("installed_tools")) { InstalledToolsLlmFunction(get<ToolManager>()) }

    // Generated once when the module is built; shared by the UUID and socket path definitions
    val askpassSocketUuid = Uuid.random().toString().substring(0, 8)

    // The lambda returns the value captured when the module was built, so every resolution yields
    // the same string. For a UUID string such as "3f2a9c1b-…", the stored value is its first 8
    // characters, "3f2a9c1b".
    single<String>(qualifier = named(AskpassKoinDependencies.UUID)) {
        askpassSocketUuid
    }

    // The socket file name embeds the same identifier as the UUID binding, so both bindings always
    // agree. For example, an identifier of "3f2a9c1b" gives the name "s-3f2a9c1b".
    // UnixDomainSocketsUtil places this name relative to WellKnownPaths, and the result is
    // converted to a java.nio Path. As a plain single, the path is computed on first lookup and
    // then cached for the container's lifetime.
    single<Path>(qualifier = named(AskpassKoinDependencies.SOCKET_PATH)) {
        UnixDomainSocketsUtil.getSocketPath(
            get<WellKnownPaths>(),
            "s-$askpassSocketUuid"
        ).toNioPath()
    }

    // Each location returned by getAskpassExecutableLocations is converted to a java.nio Path in
    // the same order. An empty result yields an empty list rather than an error, and the list is
    // computed once on first lookup.
    single<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
        getAskpassExecutableLocations(get<OSIntegrationManager>()).map { it.toNioPath() }
    }
}
