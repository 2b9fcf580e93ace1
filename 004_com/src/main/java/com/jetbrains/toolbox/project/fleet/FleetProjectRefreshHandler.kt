/*
 * Rescans the detector's current sources whenever a project refresh is requested, ignoring the
 * event's contents, and stores the scan result as the detector's new state.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import org.tinylog.kotlin.Logger

internal class FleetProjectRefreshHandler(
    private val detector: FleetProjectDetector,
    private val fleetProjectScanner: FleetProjectScanner
) : suspend (ProjectRefreshTrigger.Event) -> Unit {
    override suspend fun invoke(event: ProjectRefreshTrigger.Event) {
        Logger.trace { "Projects refresh requested, rescanning projects" }
        detector._state.value = fleetProjectScanner.scanSources(detector.sources.value)
    }
}
