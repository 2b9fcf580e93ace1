/*
 * Builds the root Koin module for the application: it pulls in a long list of feature and platform
 * modules through one includes call, then adds a few bindings of its own. Two of them register LLM
 * functions of the same type, told apart only by their string qualifiers. The others publish
 * askpass settings: a short random identifier, a socket path built from that identifier, and a
 * list of executable locations. All three askpass bindings read values that are fixed when the
 * module is built, so whatever resolves them later sees one consistent identifier for the whole
 * process.
 */
@file:JvmName("ModuleKt")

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
import com.jetbrains.toolbox.air.airModule
import com.jetbrains.toolbox.air.core.airCoreModule
import com.jetbrains.toolbox.clitools.cliToolsModule
import com.jetbrains.toolbox.common.ToolboxSocket
import com.jetbrains.toolbox.common.WellKnownPaths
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
import com.jetbrains.toolbox.feature.mcp.ui.mcpUiModule
import com.jetbrains.toolbox.feed.feedModule
import com.jetbrains.toolbox.feedjet.feedjetModule
import com.jetbrains.toolbox.fileAssociationsWindows.fileAssociationsWindowsModule
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.innosetup.innoSetupModule
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.intellijModule
import com.jetbrains.toolbox.interop.interopModule
import com.jetbrains.toolbox.jbclient.jbClientModule
import com.jetbrains.toolbox.jcp.koin.jcpModule
import com.jetbrains.toolbox.junie.JunieModule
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
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
import com.jetbrains.toolbox.platform.notifications.notificationsModule
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.platform.os.koin.platformOsModule
import com.jetbrains.toolbox.platform.os.protocolHandler.platformOsProtocolHandlerModule
import com.jetbrains.toolbox.platform.plugins.ui.pluginsUiModule
import com.jetbrains.toolbox.platform.tools.impl.platformToolsImplModule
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
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.toolsModule
import com.jetbrains.toolbox.tools.troubleshooting.toolsTroubleshootingModule
import com.jetbrains.toolbox.ui.uiModule
import com.jetbrains.toolbox.ui.widget.remotedev.remoteDevWidgetModule
import com.jetbrains.toolbox.util.getAskpassExecutableLocations
import com.jetbrains.toolbox.viewmodel.viewModelModule
import com.jetbrains.toolbox.vscode.enterprise.vscodeEnterpriseModule
import com.jetbrains.toolbox.vscode.vscodeModule
import com.jetbrains.toolbox.workspace.workers.workspaceWorkersModule
import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * The opt-in is required because kotlin.uuid.Uuid is marked experimental; without it, the
 * Uuid.random call below would fail to compile. With createdAtStart = false, the singles declared
 * here are not built when Koin starts; each one is built the first time something requests it,
 * then reused.
 */
@OptIn(ExperimentalUuidApi::class)
val mainModule: Module = org.koin.dsl.module(createdAtStart = false) {

    // Including these modules merges their definitions into this one, so loading mainModule alone
    // is enough to make every listed module's bindings available. Dependencies such as
    // AvailableToolsFacade, ToolManager, WellKnownPaths and OSIntegrationManager, which the
    // bindings below fetch with get, have to be provided by this included graph. If they are
    // missing, resolution fails when the binding is first requested, not when the module loads.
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
        cliToolsModule,
        JunieModule,
        vscodeModule,
        vscodeEnterpriseModule,
        snapModule,
        telemetryModule,
    )

// LLM functions

    single<LlmFunction>(named("available_tools")) {
        // Resolves AvailableToolsFacade from the container the first time the "available_tools"
        // function is requested, and keeps that single instance afterwards.
        AvailableToolsLlmFunction(
            get<AvailableToolsFacade>()
        )
    }

    // Both LLM functions are bound to the same type, LlmFunction, so the named qualifier is the
    // only thing that separates them. A get<LlmFunction>() call with no name would match neither
    // of these bindings, and reusing a name would make one binding collide with the other.
    single<LlmFunction>(named("installed_tools")) {
        // The ToolManager is resolved lazily, like the facade above, so this function does not
        // force the tool manager to be built until it is first used.
        InstalledToolsLlmFunction(
            get<com.jetbrains.toolbox.manager.tool.ToolManager>()
        )
    }

// Askpass

    val askpassSocketUuid = Uuid.random().toString().substring(0, 8)

    // The value is captured in the module lambda, which runs once when the module is built, so
    // every resolution returns the same string. Uuid.toString gives the 36-character hyphenated
    // form, and substring(0, 8) keeps the first eight hex characters, for example "3f2a9c1e" from
    // "3f2a9c1e-77b0-...".
    single<String>(named(AskpassKoinDependencies.UUID)) { askpassSocketUuid }

    // This binding uses the same captured askpassSocketUuid as the UUID binding above, so the
    // identifier inside the socket path always matches the one published under
    // AskpassKoinDependencies.UUID. Generating a second random value here would make the two
    // disagree.
    single<Path>(named(AskpassKoinDependencies.SOCKET_PATH)) {
        // The socket file name is "s-" followed by the eight-character prefix, for example
        // "s-3f2a9c1e", and ToolboxSocket places it relative to the resolved WellKnownPaths. The
        // result is converted to java.nio.file.Path because that is the type this binding exposes.
        ToolboxSocket
            .getSocketPath(get<WellKnownPaths>(), "s-$askpassSocketUuid")
            .toNioPath()
    }

    // The askpass executable locations come from OSIntegrationManager. They are computed once, on
    // first request, and cached like every other single here. A later change in the environment is
    // therefore not reflected unless the container is rebuilt.
    single<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
        // The map keeps the order and the count of the locations returned, converting each one to
        // a java.nio.file.Path. An empty result produces an empty list rather than an error.
        getAskpassExecutableLocations(get<OSIntegrationManager>()).map { it.toNioPath() }
    }

}
