/*
 * Builds a Koin module that, unless daemon health reporting is force-disabled, registers one
 * ToolboxDaemonHealthReporting under two types and starts a named worker coroutine running its
 * reporting loop.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.settings.isDaemonHealthReportingForcedDisabled
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.launch
import org.koin.dsl.binds
import org.koin.dsl.module

val daemonHealthModule = module {
    // Checked once, when the module is built, so a disabled setting leaves neither type
    // registered.
    if (!isDaemonHealthReportingForcedDisabled()) {
        single {
            ToolboxDaemonHealthReporting(
                get<SettingsManager>().settings,
                get(),
                get<WellKnownPaths>().toolboxDataLocation.toNioPath()
            )
        } binds arrayOf(DaemonEventReporter::class, ToolboxDaemonHealthReporting::class)

        worker("daemonHealthCoroutines") {
            launch {
                // Resolves the same singleton bound as DaemonEventReporter, so the loop and event
                // callers share state.
                get<ToolboxDaemonHealthReporting>().reportWhileEnabled()
            }
        }
    }
}
