package com.jetbrains.toolbox.viewmodel

/**
 * A remote environment's bandwidth for the environment views (written from its callers: the
 * provider view manager samples it once a second; the views show each direction's speed per
 * second and its running total, both through humanMemorySize).
 */
data class RemoteEnvironmentBandwidthUsageViewState(
    val downSpeedBytes: Double,
    val upSpeedBytes: Double,
    val downBytesTotal: Double,
    val upBytesTotal: Double,
)
