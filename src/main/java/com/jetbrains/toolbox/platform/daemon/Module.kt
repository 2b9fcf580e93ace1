/*
 * Sets up the daemon integration as a Koin module that registers the DaemonClientHolder entity
 * type and starts a worker. The worker launches two sibling coroutines that coordinate only
 * through the entity database. The first opens a daemon client and publishes it as a
 * DaemonClientHolder entity. The second reacts to every such entity and reports each connection
 * state to the daemon's system API.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateCheckReporter
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ex.stdlib.management.isDebuggerAttachAllowed
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import com.jetbrains.toolbox.platform.koin.worker
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.FileSystem
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val platformDaemonModule = module {
    // Bound under a qualifier built from the companion class, so a lookup must pass that same
    // qualifier to get this EntityType.
    single<EntityType<*>>(TypeQualifier(DaemonClientHolder.Companion::class)) { DaemonClientHolder }

    worker("platformDaemonCoroutines") {
        val fs = get<FileSystem>()
        val osIntegrationManager = get<OSIntegrationManager>()
        val extractor = JbAppDaemonExtractor(fs, osIntegrationManager, getAll<PackageExtractor>())
        // Injected reporters come first, then the failure reporter and an update-check reporter
        // tied to this worker's scope.
        val allEventReporters = getAll<DaemonEventReporter>() + listOf(
            get<PersistentDaemonFailureReporter>(),
            DaemonClientUpdateCheckReporter(
                this,
                JetBrainsAppDaemonClientUpdateChecker(get<HttpClientProvider>())
            ),
        )
        startDaemonClient(extractor, allEventReporters)
        reportAppToDaemon(get<OSIntegrationManager>())
    }
}

private fun CoroutineScope.startDaemonClient(
    extractor: DaemonExtractor,
    eventReporters: List<DaemonEventReporter>
) = launch {
    // Marked before the client is created, so the stored start time also covers client startup.
    val start = TimeSource.Monotonic.markNow()
    DaemonClient.daemonClient(
        attachDebugger = isDebuggerAttachAllowed(),
        eventReporters = eventReporters,
        extractor = extractor
    ).use { daemonClient ->
        val entity = change { DaemonClientHolder.new(daemonClient, start) }
        // keep the client open until the entity is gone or the scope is cancelled
        useEntity(entity) { awaitCancellation() }
    }
}

private fun CoroutineScope.reportAppToDaemon(osIntegrationManager: OSIntegrationManager) =
    launch {
        DaemonClientHolder.each().launchOnEach { daemonClientHolderEntity ->
            val daemonSystemApi = daemonClientHolderEntity.daemonClient.daemonSystemApi()
            // collectLatest cancels the previous state's handling when a newer connection state
            // arrives.
            daemonClientHolderEntity.daemonClient.connectionState.collectLatest(
                connectionStateReporter(
                    daemonSystemApi,
                    osIntegrationManager
                )
            )
        }
        // launchOnEach is treated as never returning normally, so finishing throws
        // IllegalStateException.
        error("unreachable")
    }
