/*
 * Boots the frontend process: it turns the settings and dark-theme RPC flows into state held in
 * the app scope and sets the bootstrap log level from the first settings value. It then binds
 * frontend-backed managers, the raw context and scope, and the RPC client in a Koin module for the
 * application build. The root scope of the built application marks startup and hooks first-window
 * timing and observation, and the transport is started last with that application.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.defaultLogLevel
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import com.jetbrains.toolbox.frontend.ToolboxFrontendCommonRpcs
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.rpc.krpc.client.KrpcClient

import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.Level
import org.tinylog.kotlin.Logger

internal suspend fun CoroutineScope.startupLaunchJob(
  commonRpcs: ToolboxFrontendCommonRpcs,
  appScope: CoroutineScope,
  bootstrapLogger: AppBootstrapLogger,
  commandLine: CommandLine,
  transport: SocketKrpcTransport,
  appContext: CoroutineContext,
  rpcClient: FrontendRpcClient,
) {
  // The suspending stateIn waits for the first emitted value, so settings.value below is already
  // filled.
  val settings = commonRpcs.settingsFlow.stateIn(appScope)
  val isDarkTheme = commonRpcs.darkThemeFlow.stateIn(appScope)

  val earlySettingsSnapshot = settings.value

  with(bootstrapLogger) {
    // A null level in the advanced settings falls back to the build default.
    val logLevel = earlySettingsSnapshot.advanced.logLevel ?: Build.defaultLogLevel
    setDefaultLogLevel(logLevel)
    val message = "pid: ${ProcessHandle.current().pid()}"
    // Until tinylog is enabled, the entry is kept in the bootstrap buffer and also written out
    // directly.
    if (isTinylogEnabled()) {
      Logger.info(message)
    } else {
      messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
      writeln(Level.INFO, message)
    }
  }

  if (CpuArch.isUnderEmulation()) Logger.warn("Running under emulation")

  val dumbSettingsManager = FrontendSettingsManager(settings)
  val dumbThemeManager = FrontendThemeManager(isDarkTheme)

  // These bindings let the graph built by createToolboxApplication resolve settings, theme, the
  // raw context and scope, and the RPC client.
  val initialModule = module {
    single<CoroutineContext>(named("raw")) { appContext }
    single<CoroutineScope>(named("raw")) { appScope }
    single<SettingsManager> { dumbSettingsManager }
    single<ThemeManager> { dumbThemeManager }
    single<KrpcClient> { rpcClient }
  }

  val koin = createToolboxApplication(commandLine, listOf(initialModule))

  with(koin.koin.scopeRegistry.rootScope) {
    get<AppLifecycleTracker>().run { markStartupComplete(false) }
    val windowWorker = get<FrontendWindowWorker>()
    windowWorker.setFirstWindowComposedCallback {
      // The shared flag means the startup time is reported once per process, even if the callback
      // fires again.
      if (!ToolboxProcessEarlyEntry.startupTimeReported) {
        ToolboxProcessEarlyEntry.startupTimeReported = true

        val nanosPassed = System.nanoTime() - ToolboxProcessEarlyEntry.earliestTimestamp

        // Dividing by 1e6 turns nanoseconds into milliseconds, so 1250000000 ns gives 1250.0 ms.
        Logger.info("Compose window is shown after ${nanosPassed / 1e6} ms")
      }
    }

    get<CoroutineScope>().launch { observeFirstWindow(windowWorker) }
  }

  // Started last, so the transport receives a fully built Koin application.
  transport.launch { transport.runTransport(koin) }
}
