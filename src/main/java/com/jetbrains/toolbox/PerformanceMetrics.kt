package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.CpuPerformance
import com.jetbrains.toolbox.fus.FusFieldDescriptions.MemoryPerformance

/**
 * Blueprint for a class that can track and record application performance metrics
 */
interface PerformanceMetrics {
    /**
     * Updates the application performance data
     *
     * @param cpuOnly limits the update to CPU data if set to true
     */
    fun updatePerformanceData(cpuOnly: Boolean = false)

    /**
     * Writes the memory performance results into [to]
     */
    fun dumpMemory(to: MemoryPerformance)

    /**
     * Writes the CPU performance results into [to]
     */
    fun dumpCpuPerformance(to: CpuPerformance)

    /**
     * Logs the application performance data
     */
    fun logMetrics()
}
