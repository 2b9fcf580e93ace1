/*
 * Collects indexing statistics for one snapshot in an immutable IndexingDataStats record held in
 * an AtomicReference, and each update swaps in a copy. When an output file is given and holds
 * readable JSON, that record replaces the fresh one at construction. Callers report the source
 * file count, the clusterization time and vector fetching deltas. chunksSample decides whether
 * each call's chunk sample is kept and advances a shared file cursor. Its rule depends on
 * sourceFileCount, so reporting the count before sampling changes which files are kept.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.metrics.IndexingDataStats
import ai.grazie.code.indexing.model.snapshot.Snapshot
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlin.random.Random

class IndexingStats(
    private val snapshot: Snapshot,
    private val outputFile: String? = null,
) {
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    /**
     * Starts from the snapshot; the init block below may replace it with cached content.
     */
    private var stats = AtomicReference(IndexingDataStats(snapshot))

    // read from the cache
    init {
        if (outputFile != null && File(outputFile).exists()) {
            // runCatching turns a read or decode failure into null, so a broken file silently
            // keeps the fresh record.
            val parsedDataStats = runCatching { json.decodeFromString<IndexingDataStats>(File(outputFile).readText()) }.getOrNull()

            if (parsedDataStats != null) {
                stats.set(parsedDataStats)
            }
        }
    }

    private val fetchingVectorTime = AtomicLong()
    private val embedCallCount = AtomicLong()
    private val embedParallelCallsCount = AtomicLong()
    private val maxEmbedParallelCallsCount = AtomicLong()
    private val llmCallTotalTime = AtomicLong()
    private val llmCallCount = AtomicLong()
    private val llmParallelCallsCount = AtomicLong()
    private val llmFinishedTimes = Collections.synchronizedList(mutableListOf<Long>())
    private var llmCallSpeedAvg = AtomicInteger()
    private var lastCalculationTime = AtomicLong()
    private val fileCursor = AtomicLong()

    fun reportSourceFileCount(count: Long) {
        stats.updateAndGet {
            it.copy(sourceFileCount = count)
        }
    }

    fun reportClusterizationTime(time: Long) {
        stats.updateAndGet {
            // Stores the duration passed by the caller.
            it.copy(clusterizationTime = time)
        }
    }

    /**
     * Adds each delta to a running total, so repeated calls sum rather than overwrite.
     */
    fun reportVectorFetchingTimeDelta(vectorFetchingTime: Long) {
        fetchingVectorTime.addAndGet(vectorFetchingTime)
    }

    suspend fun chunksSample(sample: List<String>) {
        if (stats.get().sourceFileCount > 0) {
            // Aims for about ten sampled files: with 250 files everyNFile is 25, so cursors 0, 25,
            // 50 and so on qualify. Below 10 files it is 0, and the guard below skips sampling
            // instead of dividing by zero.
            val everyNFile = stats.get().sourceFileCount / 10

            if (everyNFile > 0 && fileCursor.get() % everyNFile == 0L) {
                stats.updateAndGet {
                    it.copy(chunksSample = stats.get().chunksSample + sample)
                }
            }
        } else {
            // With no known file count, sampling stops at 320 entries. A Random seeded with 100 is
            // rebuilt on every call, so the divisor between 2 and 999 comes out the same each
            // time.
            if (stats.get().chunksSample.size < 320 && fileCursor.get() % Random(100).nextInt(2, 1_000) == 0L) {
                stats.updateAndGet {
                    it.copy(chunksSample = it.chunksSample + sample)
                }
            }
        }
        // The cursor advances after the check, so the first call sees 0, which passes any modulo
        // test.
        fileCursor.addAndGet(1)
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
