/*
 * Builds the application's root Koin module by aggregating the feature and platform modules and
 * adding a few definitions that need wiring at this level. A FrontendLauncher singleton is created
 * when Koin starts. Two LlmFunction implementations are bound under distinct names, so callers
 * choose one by qualifier. The askpass definitions share one short random id generated while the
 * module block runs. That id is exposed directly and is also used to derive the askpass socket
 * path, so every consumer sees the same value for one module instance.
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
import com.jetbrains.toolbox.air.airModule
import com.jetbrains.toolbox.air.core.airCoreModule
import com.jetbrains.toolbox.common.ToolboxSocket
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
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.koin.platformBackgroundTaskSchedulerModule
import com.jetbrains.toolbox.platform.daemon.fus.daemonFusModule
import com.jetbrains.toolbox.platform.daemon.platformDaemonModule
import com.jetbrains.toolbox.platform.http.client.impl.platformHttpClientModule
import com.jetbrains.toolbox.platform.llm.endpoints.functions.LlmFunction
import com.jetbrains.toolbox.platform.llm.endpoints.llmEndpointsModule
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
import java.nio.file.Path
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Main Koin module of the Toolbox App.
 */
val mainModule =
  module {
    // Loading mainModule loads every definition from these modules into the same container, so any
    // get() below can resolve types they declare. appKeychainModule is referenced without an
    // import, so it resolves from this package. Adding or removing an entry here changes what the
    // whole graph can resolve; a definition that depends on a type no longer provided fails when
    // it is first created, not when this list is compiled.
    includes(
      accountsModule,
      accountsJbaModule,
      accountsJbaKeychainAuthManagerModule,
      accountsEnterpriseModule,
      accountsEnterpriseKeychainAuthManagerModule,
      accountsJbAIModule,
      appKeychainModule,
      googleAccountModule,
      licensesJbaModule,
      licenseModule,
      coreModule,
      daemonFusModule,
      diskUsageModule,
      dotDesktopFilesModule,
      dummyEnvironmentDescriptorModule,
      educationalModule,
      academyModule,
      academyUiModule,
      embarkModule,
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
      chatModule,
      chatUiModule,
      uiModule,
      pluginsUiModule,
      platformToolsModule,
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
      telemetryModule
    )

    // FrontendLauncher is created eagerly when Koin starts
    single(createdAtStart = true) { FrontendLauncher(getKoin()) }

    // Both LLM functions are bound as LlmFunction, so the named qualifier is what tells them
    // apart. A consumer must ask for get<LlmFunction>(named("available_tools")) or the
    // "installed_tools" name. Without the qualifiers the two definitions would target the same
    // key. Unlike FrontendLauncher these singles are not createdAtStart, so each is built on first
    // request and reused afterwards.
    single<LlmFunction>(named("available_tools")) {
      // AvailableToolsFacade is resolved from the container when this single is first created. It
      // must be provided by one of the included modules, otherwise Koin raises a
      // missing-definition error at that moment.
      AvailableToolsLlmFunction(get<AvailableToolsFacade>())
    }

    // The name "installed_tools" has to match the string consumers pass when they look this
    // function up. A typo on either side only shows up at runtime as a failed lookup.
    single<LlmFunction>(named("installed_tools")) {
      // ToolManager comes from the included modules in the same way. The instance handed over is
      // the container's own binding, so this function sees the same tool state as the rest of the
      // app.
      InstalledToolsLlmFunction(get<ToolManager>())
    }

    // Short random id shared by the askpass definitions; it also names the askpass socket ("s-<id>")
    @OptIn(ExperimentalUuidApi::class)
    val uuid = Uuid.random().toString().take(8)

    // The captured uuid is exposed under the askpass UUID qualifier, so askpass code receives the
    // same id that names the socket below. Because the lambda returns the captured val rather than
    // generating a new one, repeated resolution always yields the same string.
    single<String>(named(AskpassKoinDependencies.UUID)) { uuid }

    // The socket path is derived from WellKnownPaths plus a name built from the shared id. For
    // example, if uuid is "3f2a9c1b", the name passed in is "s-3f2a9c1b". Uuid.toString yields hex
    // digits before its first dash, so the 8-character prefix contains only hex digits.
    single<Path>(named(AskpassKoinDependencies.SOCKET_PATH)) {
      // getSocketPath returns a path type that needs toNioPath() to fit the declared Path binding.
      // The conversion happens once, because this is a single.
      ToolboxSocket.getSocketPath(get<WellKnownPaths>(), "s-$uuid").toNioPath()
    }

    // The askpass executable locations depend on OSIntegrationManager, so the candidate list is
    // computed from the current OS integration when the single is first requested. The list is not
    // recomputed later, even if the underlying locations change.
    single<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)) {
      // Each returned location is converted to a java.nio.file.Path, and their order is kept. If
      // getAskpassExecutableLocations returns no entries, the binding is an empty list rather than
      // a missing definition.
      getAskpassExecutableLocations(get<OSIntegrationManager>()).map { it.toNioPath() }
    }
}
