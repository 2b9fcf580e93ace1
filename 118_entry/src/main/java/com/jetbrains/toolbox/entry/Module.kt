/*
 * Assembles the application's root Koin dependency graph. The top-level module pulls in the
 * feature and platform modules through includes, then adds a few definitions of its own: a short
 * askpass socket identifier, a socket path built from it, the askpass executable locations, and
 * two LLM functions bound under string qualifiers. The identifier is a plain local value computed
 * while the module block runs, so the UUID binding and the socket path name always carry the same
 * string for as long as this module instance exists. Every local definition is a single, created
 * on first request and then reused.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.toolbox.accounts.accountsModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.enterprise.accountsEnterpriseModule
import com.jetbrains.toolbox.accounts.google.googleAccountModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaKeychainAuthManagerModule
import com.jetbrains.toolbox.accounts.jba.accountsJbaModule
import com.jetbrains.toolbox.air.core.airCoreModule
import com.jetbrains.toolbox.air.airModule
import com.jetbrains.toolbox.common.ToolboxSocket
import com.jetbrains.toolbox.coreModule
import com.jetbrains.toolbox.diskUsage.diskUsageModule
import com.jetbrains.toolbox.dotDesktopFiles.dotDesktopFilesModule
import com.jetbrains.toolbox.educational.educationalModule
import com.jetbrains.toolbox.enterprise.enterpriseModule
import com.jetbrains.toolbox.entry.llmEndpoints.AvailableToolsLlmFunction
import com.jetbrains.toolbox.entry.llmEndpoints.InstalledToolsLlmFunction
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
import com.jetbrains.toolbox.innosetup.innoSetupModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.jcp.koin.jcpModule
import com.jetbrains.toolbox.licensing.jba.licensesJbaModule
import com.jetbrains.toolbox.licensing.licenseModule
import com.jetbrains.toolbox.macos.macOSmodule
import com.jetbrains.toolbox.network.networkModule
import com.jetbrains.app.daemon.openssh.koin.openSshModule
import com.jetbrains.app.daemon.openssh.askpass.koin.openSshAskpassModule
import com.jetbrains.toolbox.packageextractor.packageExtractorsModule
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.diagnostics.daemonDiagModule
import com.jetbrains.toolbox.platform.daemon.fus.daemonFusModule
import com.jetbrains.toolbox.platform.daemon.health.daemonHealthModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.environments.koin.platformEnvironmentsModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.notifications.notificationsModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.koin.platformOsModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.tools.platformToolsModule
import com.jetbrains.toolbox.platform.tools.impl.platformToolsImplModule
import com.jetbrains.toolbox.platform.tools.ui.toolsUiModule
import com.jetbrains.toolbox.platform.tools.windows.platformToolsWindowsModule
import com.jetbrains.toolbox.platform.workspace.koin.platformWorkspaceModule
import com.jetbrains.toolbox.platform.workspace.ui.workspaceUiModule
import com.jetbrains.toolbox.platform.xgate.impl.platformXGateModule
import com.jetbrains.toolbox.platform.plugins.ui.pluginsUiModule
import com.jetbrains.toolbox.product.intellij.tools.platformToolsIntelliJModule
import com.jetbrains.toolbox.project.projectModule
import com.jetbrains.toolbox.project.air.projectAirModule
import com.jetbrains.toolbox.project.intellij.projectIntellijModule
import com.jetbrains.toolbox.project.vs.projectVisualStudioModule
import com.jetbrains.toolbox.promotions.koin.promotionsModule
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
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.ui.widget.remotedev.remoteDevWidgetModule
import com.jetbrains.toolbox.util.getAskpassExecutableLocations
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.vscode.vscodeModule
import com.jetbrains.toolbox.vscode.enterprise.vscodeEnterpriseModule
import com.jetbrains.toolbox.workspace.workers.workspaceWorkersModule
import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin's module builder runs this block once, when the value is initialized, so the random
 * identifier below is fixed at that moment rather than per lookup.
 */
val mainModule = module {
    // The included modules are flattened into one graph when Koin loads this module. If two of
    // them bind the same type and qualifier, which binding takes effect depends on Koin's override
    // setting and load order, so adding, removing or reordering entries here can change what other
    // code receives.
    includes(
        accountsModule,
        accountsJbaModule,
        accountsJbaKeychainAuthManagerModule,
        accountsEnterpriseModule,
        accountsEnterpriseKeychainAuthManagerModule,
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
        jcpModule,
        macOSmodule,
        networkModule,
        openSshModule,
        openSshAskpassModule,
        packageExtractorsModule,
        projectModule,
        projectAirModule,
        projectIntellijModule,
        projectVisualStudioModule,
        promotionsModule,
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
        remoteDevWidgetModule,
        platformToolsModule,
        platformToolsImplModule,
        platformToolsIntelliJModule,
        platformToolsWindowsModule,
        toolsUiModule,
        workspaceUiModule,
        viewModelModule,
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
        platformOAuthInternalModule,
        platformOsModule,
        platformOsProtocolHandlerModule,
        platformWorkspaceModule,
        platformXGateModule,
        llmEndpointsModule,
        toolsTroubleshootingModule,
        workspaceWorkersModule,
        vscodeModule,
        vscodeEnterpriseModule,
        snapModule,
        telemetryModule,
    )

    // The UUID's canonical text form begins with eight hex digits before the first hyphen, so
    // taking characters 0 to 8 keeps just that first group: for example "3f2a9c1e-7b40-..."
    // becomes "3f2a9c1e". The opt-in is required because the kotlin.uuid API is experimental, and
    // the value is captured by the lambdas below rather than recomputed.
    @OptIn(ExperimentalUuidApi::class)
    val askpassSocketUuid = Uuid.random().toString().substring(0, 8)
    // Publishes the same short identifier that is embedded in the socket file name, so code
    // resolving this qualifier sees the value the path was built from.
    single<String>(qualifier = named(AskpassKoinDependencies.UUID)) { askpassSocketUuid }
    // The path is resolved lazily on first request, but always from the identifier captured above,
    // never a new random one.
    single<Path>(qualifier = named(AskpassKoinDependencies.SOCKET_PATH)) {
        // The socket name is "s-" followed by the eight-character identifier, such as
        // "s-3f2a9c1e"; the inner get() pulls the first argument for getSocketPath from the graph,
        // and the result is converted to a java.nio Path to match the declared binding type.
        ToolboxSocket.getSocketPath(get(), "s-${askpassSocketUuid}").toNioPath()
    }
    // Bound as a list under its own qualifier, so consumers must request List<Path> with this
    // exact name; a lookup of a bare List<Path> does not match it.
    single<List<Path>>(qualifier = named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
        // Each location returned by the helper is converted to a java.nio Path in the same order;
        // an empty result simply yields an empty list.
        getAskpassExecutableLocations(get()).map { it.toNioPath() }
    }
    // LLM functions
    single<LlmFunction>(qualifier = named("available_tools")) { AvailableToolsLlmFunction(get()) }
    // Both LLM functions are bound to the same LlmFunction type and differ only by qualifier, so a
    // caller must ask with named("installed_tools") or named("available_tools"); a lookup without
    // a qualifier resolves to neither of them.
    single<LlmFunction>(qualifier = named("installed_tools")) { InstalledToolsLlmFunction(get()) }
}
