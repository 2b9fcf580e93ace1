/*
 * Runs update checks for the daemon's client, using an HTTP client from the injected provider. The
 * request always carries the launch reason and adds the failed-launch count and exit code only
 * when they apply.
 */
package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.updates.DaemonClientUpdateChecker
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.updates.updateCheck
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.platform.http.client.HttpClientProvider

/**
 * Contains the implementation of 'update checking' for
 * the spawned daemon's client.
 */
class JetBrainsAppDaemonClientUpdateChecker(
    private val httpClientProvider: HttpClientProvider,
) : DaemonClientUpdateChecker {

    /**
     * This is recomputed on every read and is true if either the build flag or the environment
     * check marks a snapshot.
     */
    override val isApplicationSnapshot: Boolean
        get() = Build.isSNAPSHOT || isSnapshotEnvironment()

    override suspend fun checkForUpdates(
        reason: String,
        triggerCount: Int,
        exitCode: Int?,
    ): UpdateCheckResponse {
        // The HTTP client is passed as a function reference, not as an already resolved client.
        return updateCheck(httpClientProvider::httpClient, "JetBrains App / 3.7.2.87231") {
            parameters.append("reason", reason)
            // For example, a triggerCount of 1 adds nothing, while 3 sends failedLaunches=3.
            if (triggerCount > 1) {
                // The number of failed launches is only sent after the first one
                parameters.append("failedLaunches", triggerCount.toString())
            }
            // A null exit code leaves the parameter out entirely.
            if (exitCode != null) {
                parameters.append("exitCode", exitCode.toString())
            }
        }
    }
}
