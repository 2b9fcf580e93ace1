/*
 * Data class pairing one overall Float with a Float for each LeftoverTool key.
 */
package com.jetbrains.toolbox.diskUsage

data class LeftoverCleanupProgress(
    val overall: Float,
    val byTool: Map<LeftoverTool, Float>
)
