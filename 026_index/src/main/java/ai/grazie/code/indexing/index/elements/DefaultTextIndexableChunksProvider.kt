/*
 * Turns a file into newline-split text chunks for the CODE_BLOCKS index. isApplicable admits a
 * file when the language provider recognizes its language, or otherwise when
 * unknownLanguageAllowed accepts it. extractEntities reads the document, normalizes its content,
 * splits it and maps each split to an IndexableChunk. Each chunk's id and Filepath meta come from
 * its path relative to the project.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.splitter.splitTextByNewlines
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

/** [IndexableEntityProvider] that emits unparsed text chunks by splitting by newlines. */
class DefaultTextIndexableChunksProvider(
    private val languageProvider: EmbLanguageProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
) : IndexableEntityProvider<IndexableChunk, Path> {
    override val indexId: IndexScope = IndexScope.CODE_BLOCKS

    /** Returns `true` if the [programming language](EmbLanguage) of [path] is known, or if the file passes the heuristic check for being a text file. */
    override suspend fun isApplicable(path: Path): Boolean =
        languageProvider.language(path) != EmbLanguage.unknown || unknownLanguageAllowed(path)

    /** Splits the given [filePath] into chunks by newlines. */
    override suspend fun extractEntities(basePath: Path, filePath: Path): List<IndexableChunk> {
        // A null from the document provider yields an empty list rather than an error. Splitting
        // runs on the normalized string, so split offsets point into the normalized text.
        val content = documentProvider.charsByPath(filePath)?.let { FileUtils.normalizeFileContent(it) }?.toString()
            ?: return emptyList()
        // The stored path is relative to basePath and normalized, so ids and meta do not carry the
        // absolute location of the project.
        val filepath = filePath.relativeTo(basePath).let { FileUtils.toNormalizedPath(it.toString()) }

        return splitTextByNewlines(content, maxChunkSize = 1_200)
            .map { split ->
                // the end offset is exclusive
                val position = SourcePosition(filepath, split.offsetRange.first, split.offsetRange.last + 1u, precalculatedText = null)
                // For example, a split with offsetRange 0u..99u becomes a position from 0 to 100,
                // and that position's string form becomes the chunk id.
                IndexableChunk(
                    id = position.toString(),
                    text = split.content,
                    position = position,
                    meta = mapOf(MetaKey.Filepath to filepath)
                )
            }
    }

    protected suspend fun unknownLanguageAllowed(file: Path): Boolean {
        // A path that is not a regular file, such as a directory or a missing file, is rejected
        // before its size or content is read; so is an svg file.
        if (!file.isRegularFile() || file.extension in ignoredExtensions) return false

        val fileSize = file.fileSize()
        // Empty files and files over 1,000,000 bytes are rejected. For example, a 0-byte file
        // fails here, while a 500-byte file goes on to the head check.
        if (fileSize !in 1..1_000_000) return false

        return fileSystemProvider.isFileHeadTextBased(file)
    }

    companion object {
        /**
         * The set is compared exactly against Path.extension, so case matters: a file ending in
         * .SVG is not ignored here.
         */
        private val ignoredExtensions = setOf("svg")
    }
}
