/*
 * Turns one file into indexable chunks. It picks a splitter by id from a lazily built list holding
 * one structure-based splitter, then reads and normalizes the file text. It splits that text under
 * a time limit and tags each chunk with its position relative to a base path. An unreadable file,
 * a failed split or a timeout each yield an empty list, while cancellation propagates to the
 * caller.
 */
package ai.grazie.code.indexing.chunk.splitter

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.ExtractParameters
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.io.path.relativeTo
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.withTimeoutOrNull

class FileSplitterProvider(
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val declarationExtractor: CodeDeclarationExtractor<Path>,
) {
    private val fileSplitters: List<FileSplitter<Path>> by lazy {
        listOf(
            CodeStructureSplitter(declarationExtractor, ExtractParameters(1000)),
        )
    }

    /**
     * An unknown id is not skipped: error throws IllegalStateException, so the caller must pass an
     * id the list holds.
     */
    private fun findSplitterById(id: FileSplitterId): FileSplitter<Path> {
        return fileSplitters.firstOrNull { it.id == id }
            ?: error("File splitter with id $id not found")
    }

    suspend fun extractCodeChunksBySplitter(fileSplitterId: FileSplitterId, file: Path, basePath: Path): List<IndexableChunk> {
        val splitter = findSplitterById(fileSplitterId)
        // If the provider returns null for the path, the method returns an empty list before
        // splitting.
        val text = documentProvider.charsByPath(file)?.let { FileUtils.normalizeFileContent(it) }?.toString()
            ?: return emptyList()
        val relativePath = file.relativeTo(basePath).toString()

        val chunks: List<FileSplitter.Chunk> = splitSafely(file, splitter, text)

        // Each offsetRange is inclusive, so the length is last - first + 1, in unsigned math: a
        // range of 10..19 gives offset 10 and length 10.
        return chunks.map { chunk ->
            val sourcePosition = SourcePosition(
                path = relativePath,
                offset = chunk.offsetRange.first,
                length = chunk.offsetRange.last - chunk.offsetRange.first + 1u,
            )

            // Metadata starts with the relative path, and withMeta then adds the splitter's own
            // chunk meta.
            IndexableChunk(
                id = sourcePosition.toString(),
                content = chunk.content,
                sourcePosition = sourcePosition,
                metadata = mapOf(
                    MetaKey.Filepath to relativePath,
                ),
            ).withMeta(chunk.meta)
        }
    }

    private suspend fun splitSafely(
        file: Path,
        splitter: FileSplitter<Path>,
        text: String,
        removeNewLines: Boolean = false,
    ): List<FileSplitter.Chunk> {
        // withTimeoutOrNull returns null on timeout, which the run block below turns into a logged
        // empty list.
        return withTimeoutOrNull(splitTimeout) {
            try {
                splitter.split(
                    text = text,
                    removeNewLines = removeNewLines,
                    source = file,
                )
            } catch (e: CancellationException) {
                // cancellation (including the timeout) must propagate
                throw e
            } catch (e: Throwable) {
                // Every other Throwable, Errors included, is logged and swallowed, so one bad file
                // never stops the indexing of the rest.
                logger.warning(e) { "Splitting file $file failed, skipping." }
                emptyList()
            }
        }
            ?: run {
                logger.warning { "Splitting file $file timed out, skipping." }
                emptyList()
            }
    }

    companion object {
        /**
         * Each split gets at most 60 seconds.
         */
        private val splitTimeout = 60.toDuration(DurationUnit.SECONDS)

        private val logger: MPPLogger by lazy { LoggerFactory.create(FileSplitterProvider::class) }
    }
}
