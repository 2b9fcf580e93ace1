package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.index.OptimizationMode
import io.github.oshai.kotlinlogging.KotlinLogging
import java.lang.management.ManagementFactory
import java.lang.management.OperatingSystemMXBean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Utility class for CPU control operations in the indexing module.
 * Provides methods to apply delays based on configurable max CPU usage percentage and optimize worker count.
 *
 * This implementation calculates actual CPU usage without any artificial delays to ensure
 * performance metrics reflect only genuine system load.
 */
object CpuUsageUtils {
    private val logger = KotlinLogging.logger {}
    /**
     * Only returned before the first measurement completes, to callers that lose the race in
     * getCurrentCpuUsage; lastCalculationTimeMs starting at 0 makes the first call measure.
     */
    private val lastCpuUsage = AtomicInteger(50)
    private val lastCalculationTimeMs = AtomicLong(0)

    /**
     * Calculates the actual CPU usage percentage without any artificial delays.
     *
     * @return The actual CPU usage percentage (1-100)
     */
    private fun calculateActualCpuUsage(): Int {
        return try {
            val osBean = ManagementFactory.getOperatingSystemMXBean()

            if (osBean is com.sun.management.OperatingSystemMXBean) {
                val cpuUsage = osBean.cpuLoad
                // cpuLoad reports a negative value when the load cannot be measured.
                if (cpuUsage < 0) {
                    logger.warn { "System CPU load not available, using default value" }
                    return 50 // Default to 50% if CPU load is not available
                }
                // Return the percentage of CPU usage (1-100)
                (cpuUsage * 100).toInt().coerceIn(1, 100)
            } else {
                calculateCpuUsageFromLoadAverage(osBean)
            }
        } catch (e: Exception) {
            logger.warn { "Failed to calculate CPU usage: ${e.message}, using default value" }
            50 // Default to 50% if we couldn't calculate
        }
    }

    /**
     * Calculates an estimate of the CPU usage based on system load average.
     *
     * @param osBean The OperatingSystemMXBean to query
     * @return The estimated CPU usage percentage (1-100)
     */
    private fun calculateCpuUsageFromLoadAverage(osBean: OperatingSystemMXBean): Int {
        val processors = Runtime.getRuntime().availableProcessors()
        // A negative value means the load average is not available on this platform.
        val loadAverage = osBean.systemLoadAverage

        if (loadAverage < 0) {
            logger.warn { "System load average not available, using default value" }
            return 50 // Default to 50% if load average is not available
        }

        // For example, a load of 6.0 on 4 processors gives 150, which is capped at 100.
        return (loadAverage * 100 / processors).toInt().coerceIn(1, 100)
    }

    /**
     * Gets the current CPU usage percentage with caching to reduce system load.
     * Caches the result for at least 10 seconds to avoid excessive CPU usage from monitoring.
     *
     * @return The current CPU usage percentage (1-100)
     */
    private fun getCurrentCpuUsage(): Int {
        val currentTimeMs = System.currentTimeMillis()
        val lastTimeMs = lastCalculationTimeMs.get()

        // Results are cached for 10,000 ms inclusive. Only the thread that wins the
        // compare-and-set recomputes. Others return the previous value, which may be stale while
        // that computation runs.
        if (currentTimeMs - lastTimeMs <= 10_000 || !lastCalculationTimeMs.compareAndSet(lastTimeMs, currentTimeMs)) {
            return lastCpuUsage.get()
        }

        val newCpuUsage = calculateActualCpuUsage()
        lastCpuUsage.set(newCpuUsage)
        return newCpuUsage
    }

    /**
     * Calculates the delay in milliseconds required to maintain the actual CPU usage at or below the target percentage.
     *
     * - If actualCpuUsageWithoutDelays <= maxCpuUsagePercent: no delay needed
     * - If actualCpuUsageWithoutDelays > maxCpuUsagePercent: delay proportional to the ratio of actual to target usage
     *
     * @param actualCpuUsageWithoutDelays The actual CPU usage without any artificial delays (percentage 0-100)
     * @param maxCpuUsagePercent The target maximum CPU usage percentage to maintain
     * @return The delay in milliseconds to apply, or 0 if no delay is needed
     */
    private fun calculateDelayMillis(actualCpuUsageWithoutDelays: Int, maxCpuUsagePercent: Int): Long {
        if (maxCpuUsagePercent >= actualCpuUsageWithoutDelays) {
            return 0
        }

        // The floor of 1 avoids division by zero when the target is 0 or negative.
        val usageRatio = actualCpuUsageWithoutDelays.toDouble() / maxCpuUsagePercent.coerceAtLeast(1)

        // For example, usage 80 with target 50 gives ratio 1.6, so the delay is 160 ms. With usage
        // capped at 100 and target 50, the delay stays between 102 and 200 ms.
        return (usageRatio * 100L).toLong()
    }

    /**
     * Applies a non-blocking delay if the current CPU usage exceeds the target based on the specified optimization mode.
     *
     * @param optimizationMode The optimization mode that determines the CPU usage limit
     */
    suspend fun delay(optimizationMode: OptimizationMode) {
        when (optimizationMode) {
            OptimizationMode.UNLIMITED -> {}
            OptimizationMode.USER, OptimizationMode.MEMORY_EFFECTIVE -> {
                val currentCpuUsage = getCurrentCpuUsage()
                // Both throttled modes share the same fixed 50% target.
                val delayMillis = calculateDelayMillis(currentCpuUsage, 50)
                if (delayMillis > 0) {
                    kotlinx.coroutines.delay(delayMillis)
                }
            }
        }
    }

    /**
     * Calculates the optimal number of workers based on the optimization mode and CPU usage.
     *
     * @param optimizationMode The optimization mode that determines resource allocation
     * @return A pair of optimal worker counts (cluster workers, embedding workers)
     */
    fun getOptimalWorkerCount(optimizationMode: OptimizationMode): Pair<Int, Int> {
        return when (optimizationMode) {
            OptimizationMode.UNLIMITED -> {
                Pair(16, 4)
            }
            OptimizationMode.USER -> {
                val maxCpuUsagePercent = 50
                val processors = Runtime.getRuntime().availableProcessors()
                val currentCpuUsage = getCurrentCpuUsage()
                val clusterWorkerCount = try {
                    // For example, 8 processors at 40% usage give 60 available, then target 30,
                    // then 8*2*30/100 = 4.8. That yields 4 cluster workers and 2 embedding
                    // workers.
                    val availableCpuPercent = (100 - currentCpuUsage).coerceIn(10, 100)
                    // With available at least 10 and a target of 50, the product can be as low as
                    // 5, so the 10.0 floor can apply.
                    val targetUsagePercent = (availableCpuPercent * maxCpuUsagePercent / 100.0)
                        .coerceAtLeast(10.0)
                    val optimalWorkerCount = (processors * 2 * targetUsagePercent / 100.0).toInt()
                    optimalWorkerCount.coerceIn(2, 16)
                } catch (e: Exception) {
                    logger.warn { "Failed to calculate optimal worker count: ${e.message}, using default value of 12" }
                    12
                }
                // USER mode always gets at least 2 embedding workers, more than MEMORY_EFFECTIVE's
                // 1.
                val embeddingWorkerCount = (clusterWorkerCount / 4).coerceAtLeast(2)
                logger.info { "Optimal count: $clusterWorkerCount cluster workers, $embeddingWorkerCount embedding workers (processors: $processors, current CPU usage: $currentCpuUsage%)" }
                Pair(clusterWorkerCount, embeddingWorkerCount)
            }
            OptimizationMode.MEMORY_EFFECTIVE -> {
                Pair(2, 1)
            }
        }
    }
}
