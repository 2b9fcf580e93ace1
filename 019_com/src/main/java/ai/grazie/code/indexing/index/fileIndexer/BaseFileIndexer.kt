/*
 * Turns files into indexable entities and hands them in batches to the caller's processChunk
 * callback. processFile writes a whole-file entity and, through the first applicable element
 * provider, symbol and code-chunk entities into a send channel, each gated by the item types the
 * index scope enables. splitIntoChunksAndProcess drains the receiving end with several worker
 * coroutines. Each worker trims an entity's text to the embedding model's limit and collects up to
 * 200 entities before passing them on through processChunkAndClear. Workers share the set of seen
 * file paths used for progress logging but keep separate stats that are merged once all of them
 * finish.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.utils.CpuUsageUtils
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.getIndexTypes
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.EmbeddingModel
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import ai.grazie.code.indexing.types.utils.indexableRepresentation
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Files
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch

/**
 * processChunk receives the cluster together with a batch of at most 200 entities, because a batch
 * is flushed as soon as it reaches 200.
 */
abstract class BaseFileIndexer<Path>(
    protected val indexDescriptor: IndexDescriptor,
    protected val codeElementProviders: List<IndexableElementProvider<Path>>,
    protected val indexableFileProvider: IndexableFileProvider<Path>,
    protected val fileSystemProvider: EmbFileSystemProvider<Path>,
    protected val indexingStats: IndexingStats?,
    protected val optimizationMode: OptimizationMode,
    protected val tracer: TelemetryTracer,
    val processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit
) : FileIndexer<Path> {
    companion object {
        private val logger: MPPLogger = LoggerFactory.create(BaseFileIndexer::class)
    }

    protected val filesIterationContext: CoroutineDispatcher = Dispatchers.IO
    protected val indexingContext: CoroutineDispatcher = Dispatchers.Default

    /**
     * maxInputTokens is applied with String.take, so it caps the number of characters in the
     * representation, not model tokens.
     */
    internal val embeddingModel = EmbeddingModel.fromId(
        indexDescriptor.embedModelId
    )
    protected val idxLabel = indexDescriptor.name

    /**
     * Used by isEnabled and passed in full to symbol extraction.
     */
    internal val enabledIndexItemTypes = getIndexTypes(indexDescriptor.scope)

    protected suspend fun splitIntoChunksAndProcess(
        workersCount: Int,
        cluster: FileCluster,
        entityChannel: ReceiveChannel<IndexableEntity>,
        projectLabel: String,
        uniqueFilePaths: MutableSet<String>,
        aggregatedStat: FileIndexingStats = FileIndexingStats()
    ) {
        // Each worker writes only to its own slot, so stats need no locking. workersCount must be
        // at least 1, because reduce on an empty array throws.
        val statPerWorker = Array(workersCount) { FileIndexingStats() }

        // consume cancels the channel when the block ends or fails, so producers suspended in send
        // are released if a worker throws.
        entityChannel.consume {
            coroutineScope {
                repeat(workersCount) { worker ->
                    launch {
                        // Each worker has its own buffer, so batches are never shared between
                        // workers.
                        val chunk = ArrayList<IndexableEntity>(200)
                        for (entity in entityChannel) {
                            val indexableRepr = indexableRepresentation(entity, indexDescriptor)
                                .take(embeddingModel.maxInputTokens)

                            // Blank representations are dropped and not counted in the stats.
                            if (indexableRepr.isNotBlank()) {
                                statPerWorker[worker].bytesProcessed += indexableRepr.length
                                // Lines are counted on the full content, while bytes are counted
                                // on the trimmed representation.
                                statPerWorker[worker].locProcessed += entity.content.lines().count { it.isNotEmpty() }
                                entity.indexableContent = indexableRepr
                                chunk.add(entity)

                                if (chunk.size >= 200) {
                                    processChunkAndClear(cluster, uniqueFilePaths, chunk, projectLabel)
                                    // Throttle between full chunks according to the optimization mode
                                    CpuUsageUtils.delay(optimizationMode)
                                }
                            }
                        }

                        // Flushes the last partial batch once the channel is closed and empty.
                        if (chunk.isNotEmpty()) {
                            processChunkAndClear(cluster, uniqueFilePaths, chunk, projectLabel)
                        }
                    }
                }
            }
        }

        // Folds the per-worker stats together and merges the result into aggregatedStat, which a
        // caller may pass in to accumulate totals across calls.
        statPerWorker.reduce { acc, stat -> acc.merge(stat) }.also {
            aggregatedStat.merge(it)
        }
    }

    internal suspend fun processChunkAndClear(
        cluster: FileCluster,
        uniqueFilePaths: MutableSet<String>,
        chunk: MutableList<IndexableEntity>,
        projectLabel: String
    ) {
        // Paths are recorded before processing, so files in a batch whose processing fails still
        // count toward progress.
        logProcessedFiles(uniqueFilePaths, chunk, projectLabel)
        try {
            tracer.withSpan("process chunk") {
                processChunk.invoke(cluster, chunk)
            }
        } finally {
            // Clearing in finally empties the buffer whether processChunk succeeds or throws.
            chunk.clear()
        }
    }

    // Logs progress each time the number of distinct processed files crosses a multiple of 100
    private fun logProcessedFiles(
        uniqueFilePaths: MutableSet<String>,
        chunk: List<IndexableEntity>,
        projectLabel: String
    ) {
        // Collecting into a set removes paths repeated within one batch.
        val newPaths = chunk.mapTo(hashSetOf()) { it.id.sourcePosition.relativePath }
        val oldSize = uniqueFilePaths.size
        uniqueFilePaths.addAll(newPaths)
        val newSize = uniqueFilePaths.size

        // Logs only when the count crosses a hundred boundary. For example, 195 to 203 gives 1
        // versus 2 and logs 200. A jump from 150 to 420 logs once, reporting 400.
        if (oldSize / 100 != newSize / 100) {
            logger.info { "[$idxLabel][$projectLabel] Processed files: ${(newSize / 100) * 100}" }
        }
    }

    protected open suspend fun processFile(
        file: NamedFile<Path>,
        basePath: Path,
        channel: SendChannel<IndexableEntity>
    ) {
        tracer.spannedScope("process file") {
            tracer.setAttributeToCurrentSpan("file_name", file.name)
            // When the path is not a java.nio.file.Path or its size cannot be read, runCatching
            // yields null and -1 is recorded.
            tracer.setAttributeToCurrentSpan(
                "file_size",
                runCatching { Files.size(file.path as java.nio.file.Path) }
                    .getOrNull() ?: -1L
            )

            if (isEnabled(IndexItemType.FILES)) {
                // The file entity is sent from a child coroutine, so it runs alongside element
                // extraction below.
                launch {
                    sendFileEntity(
                        channel = channel,
                        fileIndexer = this@BaseFileIndexer,
                        file = file,
                        basePath = basePath
                    )
                }
            }

            // Only the first provider whose isApplicable accepts the path is used. With none, the
            // file contributes at most its file entity.
            val codeElementProvider = codeElementProviders
                .firstOrNull { it.isApplicable(file.path) }
                ?: return@spannedScope

            if (
                isEnabled(IndexItemType.CLASSES) ||
                isEnabled(IndexItemType.METHODS) ||
                isEnabled(IndexItemType.PROPERTIES)
            ) {
                extractIndexableElements(
                    codeElementProvider = codeElementProvider,
                    file = file,
                    channel = channel,
                    extractFunction = { provider, path ->
                        provider.extractSymbolNames(
                            path = path,
                            basePath = basePath,
                            types = enabledIndexItemTypes
                        )
                    }
                )
            }

            // Code chunks are produced with the CODE_STRUCTURE splitter, independently of symbol
            // extraction.
            if (isEnabled(IndexItemType.CHUNKS)) {
                extractIndexableElements(
                    codeElementProvider = codeElementProvider,
                    file = file,
                    channel = channel,
                    extractFunction = { provider, path ->
                        provider.extractCodeChunks(
                            splitterId = FileSplitterId.CODE_STRUCTURE,
                            elementPath = path,
                            basePath = basePath
                        )
                    }
                )
            }
        }
    }

    internal fun isEnabled(item: IndexItemType): Boolean {
        return enabledIndexItemTypes.contains(item)
    }

    internal suspend fun extractIndexableElements(
        codeElementProvider: IndexableElementProvider<Path>,
        file: NamedFile<Path>,
        channel: SendChannel<IndexableEntity>,
        extractFunction: suspend (IndexableElementProvider<Path>, Path) -> List<IndexableEntity>
    ) {
        // Entities are sent one by one. send suspends while the channel is full, which slows
        // extraction to the pace of the workers.
        extractFunction(codeElementProvider, file.path).forEach {
            channel.send(it)
        }
    }
}
