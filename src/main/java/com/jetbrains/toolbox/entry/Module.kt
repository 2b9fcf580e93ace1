/*
 * Builds the application's Koin dependency graph: dozens of feature modules are pulled in through
 * includes so their definitions resolve from this one module, and then a few singletons of its own
 * are added. Two LlmFunction implementations share one type and are told apart only by string
 * qualifiers. Three askpass values follow: a short random id, a socket path built from that id,
 * and a list of executable locations. The id is generated once, when the module body runs, and
 * both the UUID and SOCKET_PATH definitions capture it, so the two always agree for the life of
 * the process.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.google.googleAccountModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.air.core.airCoreModule
import com.jetbrains.toolbox.air.airModule
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.clitools.cliToolsModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.environment.dummyEnvironmentDescriptorModule
import com.jetbrains.toolbox.feature.academy.koin.academyModule
import com.jetbrains.toolbox.feature.academy.ui.academyUiModule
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
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.gateway.dummyGatewayModule
import com.jetbrains.toolbox.webserver.webserverModule
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.innosetup.innoSetupModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.junie.junieModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.diagnostics.daemonDiagModule
import com.jetbrains.toolbox.platform.daemon.fus.daemonFusModule
import com.jetbrains.toolbox.platform.daemon.health.daemonHealthModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.environments.koin.platformEnvironmentsModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.keychain.platformKeychainModule
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.notifications.notificationsModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.koin.platformOsModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.plugins.ui.pluginsUiModule
import com.jetbrains.toolbox.platform.tools.platformToolsModule
import com.jetbrains.toolbox.platform.tools.ui.toolsUiModule
import com.jetbrains.toolbox.platform.tools.windows.platformToolsWindowsModule
import com.jetbrains.toolbox.platform.workspace.koin.platformWorkspaceModule
import com.jetbrains.toolbox.platform.workspace.ui.workspaceUiModule
import com.jetbrains.toolbox.platform.xgate.impl.platformXGateModule
import com.jetbrains.toolbox.product.intellij.tools.platformToolsIntelliJModule
import com.jetbrains.toolbox.project.air.projectAirModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.protocolhandler.protocolHandlerModule
import com.jetbrains.toolbox.registrationWindows.registrationWindowsModule
import com.jetbrains.toolbox.resharper.resharperModule
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.rhizome.ui.rhizomeComposeModule
import com.jetbrains.toolbox.settings.settingsModule
import com.jetbrains.toolbox.shell.shellModule
import com.jetbrains.toolbox.shortcutsWindows.shortcutsWindowsModule
import com.jetbrains.toolbox.snap.snapModule
import com.jetbrains.toolbox.state.sharedStateModule
import com.jetbrains.toolbox.station.comms.stationCommunicationsModule
import com.jetbrains.toolbox.telemetry.telemetryModule
import com.jetbrains.toolbox.theme.themeModule
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.util.getAskpassExecutableLocations
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.vscode.enterprise.vscodeEnterpriseModule
import com.jetbrains.toolbox.vscode.vscodeModule
import com.jetbrains.toolbox.workspace.workers.workspaceWorkersModule
import com.jetbrains.toolbox.coreModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Main Koin module: includes all feature modules and registers the LLM functions
 * and the askpass dependencies.
 */
@OptIn(ExperimentalUuidApi::class)
val mainModule = module {
    // Listing a module here is what makes its definitions resolvable at all; a feature module left
    // out of this list contributes nothing, even if its code is on the classpath. Because every
    // included module lands in one container, two of them binding the same type with the same
    // qualifier clash. A new binding of a shared interface such as LlmFunction therefore needs its
    // own qualifier.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsJbaKeychainAuthManagerModule,
        accountsEnterpriseModule,
        accountsEnterpriseKeychainAuthManagerModule,
        accountsSpaceModule,
        appKeychainModule,
        googleAccountModule,
        licensesJbaModule,
        licenseModule,
        coreModule,
        daemonDiagModule,
        daemonFusModule,
        daemonHealthModule,
        diskUsageModule,
        dotDesktopFilesModule,
        dummyEnvironmentDescriptorModule,
        dummyGatewayModule,
        educationalModule,
        academyModule,
        academyUiModule,
        enterpriseModule,
        feedjetModule,
        feedModule,
        fileAssociationsWindowsModule,
        airCoreModule,
        airModule,
        frontendApiModule,
        innoSetupModule,
        intellijModule,
        interopModule,
        jbClientModule,
        macOSmodule,
        networkModule,
        openSshModule,
        openSshAskpassModule,
        packageExtractorsModule,
        projectModule,
        projectAirModule,
        projectIntellijModule,
        projectVisualStudioModule,
        protocolHandlerModule,
        registrationWindowsModule,
        resharperModule,
        rhizomeModule,
        notificationsModule,
        rhizomeComposeModule,
        settingsModule,
        sharedStateModule,
        shellModule,
        shortcutsWindowsModule,
        stationCommunicationsModule,
        themeModule,
        toolsModule,
        uiModule,
        pluginsUiModule,
        platformToolsModule,
        platformToolsIntelliJModule,
        platformToolsWindowsModule,
        toolsUiModule,
        workspaceUiModule,
        viewModelModule,
        webserverModule,

        /* mcp */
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
        platformEnvironmentsModule,
        platformHttpClientModule,
        platformKeychainModule,
        platformOAuthInternalModule,
        platformOsModule,
        platformOsProtocolHandlerModule,
        platformWorkspaceModule,
        platformXGateModule,
        llmEndpointsModule,
        toolsTroubleshootingModule,
        workspaceWorkersModule,
        cliToolsModule,
        junieModule,
        vscodeModule,
        vscodeEnterpriseModule,
        snapModule,
        telemetryModule,
    )

    // The backend's side of the `--frontend` process; created eagerly when Koin starts.
    single(createdAtStart = true) { FrontendLauncher(getKoin()) }

    // The named qualifier is the only thing separating this binding from the other LlmFunction
    // below. A consumer must ask for get<LlmFunction>(named("available_tools")); an unqualified
    // get<LlmFunction>() matches neither definition.
    single<LlmFunction>(named("available_tools")) {
        // AvailableToolsFacade is looked up only when this singleton is first requested. If no
        // included module defines it, the failure shows up at that first request rather than at
        // startup.
        AvailableToolsLlmFunction(get<AvailableToolsFacade>())
    }

    // This is the second LlmFunction binding, reached only through the "installed_tools"
    // qualifier. Reusing either qualifier string for a new function would clash with these
    // bindings.
    single<LlmFunction>(named("installed_tools")) {
        // The ToolManager comes from an included module, and it is resolved lazily in the same way
        // as the facade above.
        InstalledToolsLlmFunction(get<ToolManager>())
    }

    // This runs once, while the module lambda executes, not on each resolution. Uuid.toString
    // gives the 36-character hyphenated hex form, and the first 8 characters are the hex digits
    // before the first hyphen. For example, "1f3a9c0b-…" becomes "1f3a9c0b", which carries 32
    // random bits. Lengthening it uses up more of the small length limit that Unix domain socket
    // paths have.
    val askpassSocketUuid = Uuid.random().toString().substring(0, 8)

    // This publishes the captured id itself, so every component that resolves it sees exactly the
    // string embedded in the socket name below.
    single(named(AskpassKoinDependencies.UUID)) { askpassSocketUuid }

    // The path is computed on first request and cached like any single. Because it is built from
    // the same captured id, it stays consistent with the UUID binding above.
    single(named(AskpassKoinDependencies.SOCKET_PATH)) {
        // The with block brings UnixDomainSocketsUtil's members into scope, which lets
        // getSocketPath be called as a member on the WellKnownPaths instance.
        with(UnixDomainSocketsUtil) {
            // The socket name is "s-" followed by the id; with the example id it would be
            // "s-1f3a9c0b". The directory it ends up in is decided by getSocketPath, not here. The
            // toNioPath call after the block converts the result into a java.nio.file.Path, which
            // is the type consumers of this qualifier receive.
            get<WellKnownPaths>().getSocketPath("s-${askpassSocketUuid}")
        }.toNioPath()
    }

    // The candidate locations depend on OS integration, so this binding can be resolved only once
    // OSIntegrationManager is available from an included module.
    single(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
        // Each location is converted to a java.nio.file.Path, and the order returned by
        // getAskpassExecutableLocations is kept. An empty result produces an empty list rather
        // than a failure at this point.
        getAskpassExecutableLocations(get<OSIntegrationManager>()).map { it.toNioPath() }
    }
}
