/*
 * Handles file-watcher events for Fleet project detection: a matching change rescans the
 * detector's current sources and replaces the detector's state with the result.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import org.tinylog.kotlin.Logger

internal class FleetFileChangeHandler(
    private val fleetProjectScanner: FleetProjectScanner,
    private val detector: FleetProjectDetector
) : suspend (FileSystemWatcher.Event) -> Unit {
    override suspend fun invoke(event: FileSystemWatcher.Event) {
        Logger.trace { "Fleet project detector detected a change in '${event.file}'" }

        // Only a change of the recent ships file triggers a rescan
        val path = event.file
        // The paths are compared by equality, and any other changed file is only logged, so the
        // state stays as it was.
        if (path == fleetProjectScanner.recentShips) {
            detector._state.value = fleetProjectScanner.scanSources(detector.sources.value)
        }
    }
}
