/*
 * Builds a Koin module that registers the daemon client holder entity type and starts a background
 * job when the container starts. The job watches the internal daemon setting. Each time the
 * setting turns on, it opens a daemon client, stores it in a new entity and keeps it until the
 * setting changes or the scope is cancelled. The client is then closed.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.logger.tag
import com.jetbrains.app.daemon.logger.tinylog.TinyLogLogger
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okio.FileSystem
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val platformDaemonModule: Module =
  module {
    // registers the entity type under its companion's type qualifier
    single<EntityType<*>>(TypeQualifier(DaemonClientHolder.Companion::class)) { DaemonClientHolder }

    // With createdAtStart, Koin builds this singleton eagerly, so the settings watcher runs even
    // if nothing requests the Job.
    single<Job>(named("platformDaemonCoroutines"), createdAtStart = true) {
      val coroutineScope: CoroutineScope = get()
      val manager: SettingsManager = get()
      val fileSystem: FileSystem = get()
      val osIntegrationManager: OSIntegrationManager = get()

      coroutineScope.startDaemonClient(
        manager,
        JbAppDaemonExtractor(fileSystem, osIntegrationManager, getAll<PackageExtractor>()),
      )
    }
  }

private fun CoroutineScope.startDaemonClient(
  manager: SettingsManager,
  daemonExtractor: DaemonExtractor,
): Job =
  launch {
    // Repeated equal values are dropped, so changes to unrelated settings do not restart the
    // client. When the flag changes, collectLatest cancels the running block.
    manager.settings.map { it.internal.daemon }.distinctUntilChanged().collectLatest { enabled ->
      if (!enabled)
        return@collectLatest // if disabled, go back to the initial state
      DaemonClient.daemonClient(TinyLogLogger.tag("DaemonClient"), false, daemonExtractor).use { client ->
        val daemonClientHolder =
          change {
            DaemonClientHolder.new(client)
          }
        useEntity(daemonClientHolder) {
          // Suspends until cancelled, keeping the client open; cancellation then leaves the use
          // block, which closes the client.
          awaitCancellation()
        }
      }

    }
  }
