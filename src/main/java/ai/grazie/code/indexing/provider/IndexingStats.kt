/*
 * Collects per-snapshot indexing statistics that concurrent indexing code reports into without
 * locks. The aggregate record sits in an atomic reference and is replaced by copy on each update.
 * It starts from the JSON output file when that file exists and parses. Counters and a sampling
 * cursor live in separate atomics. chunksSample keeps a thinned subset of chunk text, spaced
 * according to the reported source file count.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.metrics.IndexingDataStats
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random
import kotlinx.serialization.json.Json

class IndexingStats(
    private val snapshot: Snapshot,
    private val outputFile: String? = null
) {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Each report swaps in a modified copy through updateAndGet, so the whole record is replaced
     * in one atomic step.
     */
    private var stats: AtomicReference<IndexingDataStats> = AtomicReference(
        IndexingDataStats(snapshot = snapshot)
    )

    private val fetchingVectorTime = AtomicLong(0)
    private val fileCursor = AtomicLong(0)

    /**
     * This block must stay below the json and stats declarations, because initializers and init
     * blocks run in textual order; moved higher, it would use them before they are set.
     */
    init {
        // Restore previously saved stats; unreadable files are ignored
        if (outputFile != null && File(outputFile).exists()) {
            runCatching {
                json.decodeFromString<IndexingDataStats>(
                    File(outputFile).readText()
                )
            }.getOrNull()?.let { cachedStats ->
                stats.set(cachedStats)
            }
        }
    }

    private val embedCallCount = AtomicLong(0)
    private val embedParallelCallsCount = AtomicLong(0)
    private val maxEmbedParallelCallsCount = AtomicLong(0)

    private val llmCallTotalTime = AtomicLong(0)
    private val llmCallCount = AtomicLong(0)
    private val llmParallelCallsCount = AtomicLong(0)
    private val llmFinishedTimes = Collections.synchronizedList(mutableListOf<Long>())
    private var llmCallSpeedAvg = AtomicInteger(0)
    private var lastCalculationTime = AtomicLong(0)

    fun reportSourceFileCount(count: Long) {
        stats.updateAndGet { it.copy(sourceFileCount = count) }
    }

    fun reportClusterizationTime(time: Long) {
        stats.updateAndGet { it.copy(clusterizationTime = time) }
    }

    fun reportVectorFetchingTimeDelta(vectorFetchingTime: Long) {
        fetchingVectorTime.addAndGet(vectorFetchingTime)
    }

    suspend fun chunksSample(sample: List<String>) {
        if (stats.get().sourceFileCount > 0) {
            // This spacing aims for about ten samples. With 250 reported files it is 25, so chunks
            // from calls 0, 25, 50 and so on are kept. Below 10 files it is 0, and nothing is
            // sampled.
            val everyNFile = (stats.get().sourceFileCount / 10)
            if (everyNFile > 0) {
                if (fileCursor.get() % everyNFile == 0L) {
                    stats.updateAndGet { it.copy(chunksSample = stats.get().chunksSample + sample) }
                }
            }
        } else {
            // With no file count yet, sampling stops at 320 entries. A new generator seeded with
            // 100 is built on each call, so the divisor is the same on every call.
            if (stats.get().chunksSample.size < 320 && fileCursor.get() % Random(100).nextInt(2, 1000) == 0L) {
                stats.updateAndGet { it.copy(chunksSample = it.chunksSample + sample) }
            }
        }
        // The cursor advances on every call, whether or not a sample was kept, so it counts calls
        // rather than stored samples.
        fileCursor.addAndGet(1L)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(IndexingStats::class)
    }
}
