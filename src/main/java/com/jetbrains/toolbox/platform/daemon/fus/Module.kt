/*
 * Registers one FeatureUsageLogger-backed ToolboxDaemonEventReporter singleton that serves as the
 * DaemonHeartbeatReporter and, under a name, as a DaemonEventReporter, then starts a worker that
 * feeds it daemon heartbeats.
 */
package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.platform.koin.worker
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.core.qualifier.named

val daemonFusModule = module {
    single {
        ToolboxDaemonEventReporter(
            logger = get<FeatureUsageLogger>()
        )
    } bind DaemonHeartbeatReporter::class

    // Resolving the concrete type returns the singleton above, so both event and heartbeat reports
    // reach one instance.
    single<DaemonEventReporter>(named("daemonFusEventReporter")) {
        get<ToolboxDaemonEventReporter>()
    }

    worker("daemonFusCoroutines") {
        reportDaemonStateToFus(daemonHeartbeatReporter = get())
    }
}
