/*
 * Groups the inputs that a file indexer is built with: element providers, the file and file-system
 * providers, an optimization mode and a tracer.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.index.IndexableFileProvider
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.telemetry.TelemetryTracer

import java.nio.file.Path

/**
 * Only indexingStats and progressReporter are nullable, so callers can leave out stats collection
 * and progress reporting but must supply every other field.
 */
data class IndexerParameters(
    val codeElementProviders: List<IndexableElementProvider<Path>>,
    val indexableFileProvider: IndexableFileProvider<Path>,
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val indexingStats: IndexingStats?,
    val progressReporter: IndexingProgressReporter?,
    val optimizationMode: OptimizationMode,
    val tracer: TelemetryTracer,
)
