package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.lang.management.ManagementFactory
import java.lang.management.OperatingSystemMXBean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

public object CpuUsageUtils {

    /**
     * 50 is the value reported until the first measurement and whenever measuring fails.
     */
    private val lastCpuUsage = AtomicInteger(50)
    /**
     * Starting at 0 makes the first call measure at once.
     */
    private val lastCalculationTimeMs = AtomicLong(0)

    /**
     * Calculates the actual CPU usage without taking into account the delays from [delay].
     */
    private fun calculateActualCpuUsage(): Int {
        return try {
            val osBean = ManagementFactory.getOperatingSystemMXBean()

            if (osBean is com.sun.management.OperatingSystemMXBean) {
                val cpuUsage = osBean.cpuLoad
                // cpuLoad is negative when unavailable; otherwise its 0.0..1.0 is scaled to a
                // percent and held in 1..100, so an idle system reports 1.
                if (cpuUsage < 0) {
                    logger.warning { "System CPU load not available, using default value" }
                    50
                } else {
                    (cpuUsage * 100).toInt().coerceIn(1, 100)
                }
            } else {
                // Other MXBean implementations lack cpuLoad, so the load average is used instead.
                calculateCpuUsageFromLoadAverage(osBean)
            }
        } catch (e: Exception) {
            logger.warning { "Failed to calculate CPU usage: ${e.message}, using default value" }
            50
        }
    }

    /**
     * Fallback method to calculate CPU usage from load average.
     */
    private fun calculateCpuUsageFromLoadAverage(osBean: java.lang.management.OperatingSystemMXBean): Int {
        val processors = Runtime.getRuntime().availableProcessors()
        val loadAverage = osBean.systemLoadAverage

        if (loadAverage < 0) {
            logger.warning { "System load average not available, using default value" }
            return 50
        }

        // For example, load 6.0 on 4 processors gives 150, held at 100; load 0.02 on 8 processors
        // gives 0, raised to 1.
        val usagePercent = (loadAverage * 100 / processors).toInt()
        return usagePercent.coerceIn(1, 100)
    }

    /**
     * Returns the current CPU usage.
     * The measured value is cached and recalculated at most once every 10 seconds.
     */
    private fun getCurrentCpuUsage(): Int {
        val currentTimeMs = System.currentTimeMillis()
        val lastTimeMs = lastCalculationTimeMs.get()
        // compareAndSet lets only one caller per 10-second window measure; concurrent callers get
        // the previous value instead.
        if (currentTimeMs - lastTimeMs > 10_000 && lastCalculationTimeMs.compareAndSet(lastTimeMs, currentTimeMs)) {
            val newCpuUsage = calculateActualCpuUsage()
            lastCpuUsage.set(newCpuUsage)
            return newCpuUsage
        } else {
            return lastCpuUsage.get()
        }
    }

    /**
     * This is a linear approximation.
     */
    private fun calculateDelayMillis(actualCpuUsageWithoutDelays: Int, maxCpuUsagePercent: Int): Long {
        if (maxCpuUsagePercent >= actualCpuUsageWithoutDelays) {
            return 0L // We don't have to limit ourselves
        }
        // E.g., maxCpuUsagePercent = 50, actualCpuUsageWithoutDelays = 80 -> delayMillis = 160
        val usageRatio = actualCpuUsageWithoutDelays.toDouble() / maxCpuUsagePercent.coerceAtLeast(1)
        // Any usage above the limit gives at least 100 ms, and 100% usage against a limit of 50
        // gives 200 ms. A limit below 1 is treated as 1 in the ratio, so it never divides by zero.
        val delayMillis = (USER_NANO_TO_WAIT_PERCENT_PER_SECOND_OF_BUSYNESS * usageRatio).toLong()
        return delayMillis
    }

    /**
     * Applies a delay based on the current CPU usage and the specified optimization mode.
     * 
     * In UNLIMITED mode: No delay is applied.
     * 
     * In USER and MEMORY_EFFECTIVE modes: when the current CPU usage exceeds 50%,
     * Delay = 100 * currentCpuUsage / 50 milliseconds
     */
    public suspend fun delay(
        optimizationMode: OptimizationMode,
    ) {
        when (optimizationMode) {
            OptimizationMode.UNLIMITED -> {
                // No delay in unlimited mode
            }

            OptimizationMode.MEMORY_EFFECTIVE,
            OptimizationMode.USER -> {
                // This reading is cached, so a burst of calls measures at most once per 10
                // seconds.
                val currentCpuUsage = getCurrentCpuUsage()
                val totalDelayMillis = calculateDelayMillis(currentCpuUsage, maxCpuUsagePercent = 50)

                if (totalDelayMillis > 0) {
                    delay(totalDelayMillis)
                }
            }
        }
    }

    /**
     * Calculates the optimal number of cluster workers and embedding workers based on CPU usage.
     * 
     * In UNLIMITED mode: Returns (16, 4) as fixed values
     * 
     * In USER mode: 
     * - Calculates the difference between 100% and current CPU usage, kept within 10..100%
     * - Scales this difference by 50%, with a floor of 10%
     * - Calculates cluster workers proportionally: availableCpu * 0.5 * processors * 2 / 100
     * - Embedding workers = cluster workers / 4
     * - Ensures 2 to 16 cluster workers and a minimum of 2 embedding workers
     * 
     * In MEMORY_EFFECTIVE mode: Returns (2, 1) as fixed values
     * 
     * @return Pair of (cluster workers count, embedding workers count)
     */
    public fun getOptimalWorkerCount(optimizationMode: OptimizationMode): Pair<Int, Int> {
        return when (optimizationMode) {
            OptimizationMode.UNLIMITED -> {
                // Fixed values for unlimited mode
                Pair(MAX_CLUSTER_WORKERS, MAX_EMBEDDING_WORKERS)
            }
            
            OptimizationMode.USER -> {
                // Dynamic calculation for optimized mode
                val maxCpuUsagePercent = 50
                val processors = Runtime.getRuntime().availableProcessors()
                // For example, 8 processors at 30% usage: available 70, scaled 35.0, base
                // 8*2*35/100 = 5.6, so 5 cluster workers, and 5/4 = 1 raised to 2 embedding
                // workers. At 95% usage available is held at 10, giving 1, raised to 2 cluster
                // workers.
                val currentCpuUsage = getCurrentCpuUsage()

                // Calculate optimal worker counts based on available CPU
                val clusterWorkers = try {
                    // Calculate how much CPU is available (difference between 100% and actual CPU usage)
                    val availableCpuPercent = (100 - currentCpuUsage).coerceIn(10, 100)

                    // Scale the available CPU by the maximum CPU usage percentage
                    val cappedAvailableCpuPercent = (availableCpuPercent * maxCpuUsagePercent / 100.0)
                        .coerceAtLeast(10.0)

                    // Calculate optimal cluster worker count proportionally
                    val baseWorkerCount = (processors * 2 * cappedAvailableCpuPercent / 100.0).toInt()

                    // Ensure we have at least a minimal worker count and don't exceed the maximum
                    baseWorkerCount.coerceIn(MIN_CLUSTER_WORKERS, MAX_CLUSTER_WORKERS)
                } catch (e: Exception) {
                    // The fallback of 12 cluster workers yields 3 embedding workers below.
                    logger.warning { "Failed to calculate optimal worker count: ${e.message}, using default value of $DEFAULT_CLUSTER_WORKERS" }
                    DEFAULT_CLUSTER_WORKERS
                }

                // Calculate embedding worker count as 1/4 of cluster workers, with minimum of 2
                val embeddingWorkers = (clusterWorkers / 4).coerceAtLeast(2)
                
                logger.info { "Optimal count: $clusterWorkers cluster workers, $embeddingWorkers embedding workers " +
                        "(processors: $processors, current CPU usage: $currentCpuUsage%)" }
                
                Pair(clusterWorkers, embeddingWorkers)
            }

            OptimizationMode.MEMORY_EFFECTIVE -> {
                // These counts are fixed and no CPU reading is taken; the single embedding worker
                // is below the minimum of 2 applied in USER mode.
                Pair(2, 1)
            }
        }
    }

    // Worker count constants
    public const val MAX_CLUSTER_WORKERS: Int = 16
    /**
     * This cap is returned only in UNLIMITED mode; USER mode derives its count from cluster
     * workers and reaches 4 only at 16.
     */
    public const val MAX_EMBEDDING_WORKERS: Int = 4
    public const val MIN_CLUSTER_WORKERS: Int = 2
    public const val DEFAULT_CLUSTER_WORKERS: Int = 12

    private const val USER_NANO_TO_WAIT_PERCENT_PER_SECOND_OF_BUSYNESS: Int = 100

    private val logger: MPPLogger = LoggerFactory.create(CpuUsageUtils::class)
}
