/*
 * Runs the indexing pipeline shared by file indexers. On the producer side, each file yields
 * indexable entities (the whole file, symbols and code blocks), which are pushed into a channel.
 * On the consumer side, each entity's text is cut to the embedding model's limit, the entities are
 * batched, and the batches are handed to processChunk by parallel workers. processFile picks which
 * extractions run from the item types enabled by the descriptor's scope. splitIntoChunksAndProcess
 * drains the channel, keeps per-worker statistics and merges them into the caller's aggregate.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.index.FileIndexer
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.utils.CpuUsageUtils
import ai.grazie.code.indexing.index.utils.ParallelBatchProcessor
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.getIndexTypes
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.EmbeddingModel
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer
import ai.grazie.code.indexing.types.utils.indexableRepresentation

import io.github.oshai.kotlinlogging.KotlinLogging

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.consume
import kotlinx.coroutines.launch

/**
 * fileChunkingHook sees each file's code-block entities right after extraction. processChunk
 * receives every batch together with the cluster it belongs to.
 */
internal abstract class BaseFileIndexer<PathT>(
    protected val indexDescriptor: IndexDescriptor,
    protected val entityProviders: List<IndexableEntityProvider<*, PathT>>,
    protected val indexableFileProvider: IndexableFileProvider<PathT>,
    protected val fileSystemProvider: EmbFileSystemProvider<PathT>,
    protected val indexingStats: IndexingStats?,
    protected val optimizationMode: OptimizationMode,
    protected val tracer: TelemetryTracer,
    protected val fileChunkingHook: suspend (PathT, List<IndexableEntity>) -> Unit,
    val processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit,
) : FileIndexer<PathT> {
    protected val filesIterationContext = Dispatchers.IO
    protected val indexingContext = Dispatchers.Default
    /**
     * Resolved once from the descriptor. Its maxInputTokens caps the length of every entity's
     * indexable text.
     */
    private val embeddingModel = EmbeddingModel.fromId(indexDescriptor.embedModelId)
    protected val idxLabel = indexDescriptor.name

    /**
     * Computed once from the scope. isEnabled only checks membership in this set.
     */
    private val enabledIndexItemTypes = getIndexTypes(indexDescriptor.scope)

    protected suspend fun splitIntoChunksAndProcess(
        workersCount: Int,
        cluster: FileCluster,
        entityChannel: ReceiveChannel<IndexableEntity>,
        projectLabel: String,
        uniqueFilePaths: MutableSet<String>,
        aggregatedStat: FileIndexingStats
    ) {
        // One slot per worker index, so each worker updates only its own stats object until the
        // final merge.
        val statPerWorker = Array(workersCount) { FileIndexingStats() }
        // consume cancels the channel once the block ends or throws, so producers still sending
        // are stopped.
        entityChannel.consume {
            ParallelBatchProcessor<IndexableEntity>(
                chunkSize = 200,
                workersCount
            ).process(
                producer = {
                    for (entity in entityChannel) {
                        // take counts characters of the representation, so maxInputTokens is
                        // applied here as a character count.
                        val indexableRepr =
                            indexableRepresentation(entity, indexDescriptor).take(embeddingModel.maxInputTokens)
                        // Entities with blank text never reach a worker, processChunk or the
                        // statistics.
                        if (indexableRepr.isBlank()) {
                            continue
                        }

                        // Stored on the entity so the worker's bytesProcessed sum counts the
                        // trimmed text rather than the original.
                        entity.indexableContent = indexableRepr
                        send(entity)
                    }
                },
                processor = { workerIdx, batch ->
                    val stats = statPerWorker[workerIdx]
                    stats.bytesProcessed += batch.items.sumOf { it.indexableContent.length }
                    stats.locProcessed += batch.items.sumOf { entityItem ->
                        entityItem.content.lines().count { it.isNotEmpty() }
                    }

                    logProcessedFiles(uniqueFilePaths, batch.items, projectLabel)
                    tracer.withSpan("process chunk") {
                        processChunk(cluster, batch.items)
                    }

                    // Add a pause between batches to reduce CPU usage
                    CpuUsageUtils.delay(optimizationMode)
                }
            )
        }

        // reduce needs at least one element. With workersCount 0 the array is empty and the call
        // throws.
        aggregatedStat.merge(statPerWorker.reduce { prev, curr -> prev.merge(curr) })
    }

    internal fun logProcessedFiles(
        uniqueFilePaths: MutableSet<String>, chunk: List<IndexableEntity>,
        projectLabel: String
    ) {
        // Collects distinct relative paths, so several entities from one file add a single path.
        val newPaths = chunk.mapTo(HashSet()) { it.id.sourcePosition.relativePath }
        val oldSize = uniqueFilePaths.size
        uniqueFilePaths.addAll(newPaths)
        val newSize = uniqueFilePaths.size
        // A log line is written only when the distinct-path count crosses a multiple of 100. For
        // example, going from 195 to 210 logs "Processed files: 200", while going from 210 to 250
        // logs nothing.
        if (oldSize / 100 != newSize / 100) {
            logger.info { "[$idxLabel][$projectLabel] Processed files: ${(newSize / 100) * 100}" }
        }
    }

    protected open suspend fun processFile(
        file: NamedFile<PathT>,
        basePath: PathT,
        channel: SendChannel<IndexableEntity>
    ) {
        tracer.spannedScope("process file") {
            tracer.setAttributeToCurrentSpan("file_name", file.name)
            // Any failure, such as PathT not being a Path or the file not existing, is recorded as
            // size -1.
            val size = runCatching { Files.size(file.path as Path) }.getOrNull()
            tracer.setAttributeToCurrentSpan("file_size", size ?: -1L)

            if (isEnabled(IndexItemType.FILES)) {
                // The whole-file entity is sent from a child coroutine, so a full channel does not
                // hold up the symbol and chunk extraction below.
                launch {
                    channel.send(indexableFileProvider.extractIndexableFile(file, basePath))
                }
            }

            if (isEnabled(IndexItemType.CLASSES) || isEnabled(IndexItemType.METHODS) || isEnabled(IndexItemType.PROPERTIES)) {
                // Only the first applicable SYMBOL_NAMES provider is used. If none matches, no
                // symbols are produced for this file.
                entityProviders.firstOrNull { it.indexId == IndexScope.SYMBOL_NAMES && it.isApplicable(file.path) }
                    ?.let { provider ->
                        extractIndexableElements(provider, file, channel) { p, f -> p.extractEntities(basePath, f) }
                    }
            }

            if (isEnabled(IndexItemType.CHUNKS)) {
                entityProviders.firstOrNull {
                    it.indexId == IndexScope.CODE_BLOCKS && it.isApplicable(file.path)
                }?.let {
                    extractIndexableElements(it, file, channel) { p, f ->
                        p.extractEntities(basePath, f).also {
                            // The hook runs on the full extracted list before any of these
                            // entities is sent to the channel.
                            fileChunkingHook(f, it)
                        }
                    }
                }
            }
        }
    }

    private fun isEnabled(item: IndexItemType) = enabledIndexItemTypes.contains(item)

    private suspend fun <T : IndexableEntity> extractIndexableElements(
        entityProvider: IndexableEntityProvider<T, PathT>,
        file: NamedFile<PathT>,
        channel: SendChannel<IndexableEntity>,
        extractFunction: suspend (IndexableEntityProvider<T, PathT>, PathT) -> List<IndexableEntity>
    ) {
        val path = file.path
        // The whole list is extracted first, then each entity is sent one at a time, suspending
        // whenever the channel is full.
        for (entity in extractFunction(entityProvider, path)) {
            channel.send(entity)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
