/*
 * Rescans when the Fleet sources change, using the collection passed in rather than the detector's
 * stored sources, and publishes the result as the detector's state.
 */
package com.jetbrains.toolbox.project.fleet

import org.tinylog.kotlin.Logger

internal class FleetSourcesChangeHandler(
    private val detector: FleetProjectDetector,
    private val fleetProjectScanner: FleetProjectScanner
) : suspend (Collection<FleetSource>) -> Unit {
    override suspend fun invoke(sources: Collection<FleetSource>) {
        Logger.trace { "Fleet source is changed, rescanning projects" }
        detector._state.value = fleetProjectScanner.scanSources(sources)
    }
}
