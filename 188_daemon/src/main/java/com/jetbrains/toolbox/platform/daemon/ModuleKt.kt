/*
 * Registers the daemon client entity type and a worker that runs two coroutines for the daemon.
 * The worker pulls settings, the file system and OS integration from the Koin scope and builds an
 * extractor. It then starts a client loop driven by the daemonEnabled setting, which records each
 * running client as a DaemonClientHolder entity. A second coroutine reacts to each such entity by
 * running a session producer with the app-report callback.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateCheckReporter
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ex.stdlib.management.isDebuggerAttachAllowed
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.time.TimeSource
import kotlin.use
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

public val platformDaemonModule: Module = module {
  // Registers the entity type, qualified by its companion class
  single<EntityType<*>>(TypeQualifier(DaemonClientHolder.Companion::class)) { DaemonClientHolder }
  worker("platformDaemonCoroutines") {
    val settingsManager: SettingsManager = koinScope.get<SettingsManager>()
    val fileSystem: FileSystem = koinScope.get<FileSystem>()
    val osIntegrationManager: OSIntegrationManager = koinScope.get<OSIntegrationManager>()
    // The extractor receives every registered PackageExtractor.
    val appDaemonExtractor: DaemonExtractor =
      JbAppDaemonExtractor(fileSystem, osIntegrationManager, koinScope.getAll<PackageExtractor>())
    // Shared reporters are built once for the worker, while the scoped ones come from a factory so
    // each client start gets a fresh set.
    startDaemonClient(settingsManager, appDaemonExtractor,
      koinScope.getAll<DaemonEventReporter>() +
      koinScope.get<PersistentDaemonFailureReporter>() +
      DaemonClientUpdateCheckReporter(this, JetBrainsAppDaemonClientUpdateChecker(koinScope.get<HttpClientProvider>())), { koinScope.getAll<DaemonClientScopedEventReporter>() })
    reportAppToDaemon(koinScope.get<OSIntegrationManager>())
  }
}

// Keeps a daemon client running while the setting is on; a change restarts or stops it.
private fun CoroutineScope.startDaemonClient(
  manager: SettingsManager,
  extractor: DaemonExtractor,
  eventReporters: List<DaemonEventReporter>,
  createClientScopedEventReporters: () -> List<DaemonClientScopedEventReporter>) = launch {
  // distinctUntilChanged skips repeated equal values, and collectLatest cancels the running block
  // on a change; for true, true, false the client starts once and is cancelled at false.
  manager.settings
    .map { it.daemonEnabled }
    .distinctUntilChanged()
    .collectLatest { active ->
      if (!active) return@collectLatest

      // Taken before the client is created and stored with the holder entity.
      val startedAt = TimeSource.Monotonic.markNow()
      val clientScopedEventReporters = createClientScopedEventReporters()
      try {
        DaemonClient.daemonClient(
          debuggerAttachAllowed = isDebuggerAttachAllowed(),
          eventReporters = eventReporters + clientScopedEventReporters,
          extractor = extractor,
        ).use { client: DaemonClient ->
          change { DaemonClientHolder.new(client, startedAt) }.useEntity { awaitCancellation() }
        }
      }
      finally {
        // Runs even if creating the client throws, so scoped reporters are always closed.
        clientScopedEventReporters.forEach {
          it.close()
        }
      }
    }
}

private fun CoroutineScope.reportAppToDaemon(osIntegrationManager: OSIntegrationManager) = launch {
  each(DaemonClientHolder).launchOnEach { daemonClientHolder ->
    DaemonClient.sessionProducer(reportAppCallback(osIntegrationManager))
  }
  // If launchOnEach ever returns, this makes the coroutine fail instead of finishing silently.
  error("unreachable")
}
