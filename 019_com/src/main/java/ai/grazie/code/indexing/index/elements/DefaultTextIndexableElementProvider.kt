/*
 * Decides which files can be indexed as plain text and cuts them into position-keyed chunks. A
 * file qualifies if its language is known, or else by passing the type, extension, size and
 * text-head checks. Accepted files are read through the document provider, normalized and split at
 * newlines, and each piece is tagged with its path relative to the base.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.chunk.splitter.splitTextByNewlines
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.model.index.MetaKey
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile
import kotlin.io.path.relativeTo

open class DefaultTextIndexableElementProvider(
    private val languageProvider: EmbLanguageProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>
) : IndexableElementProvider<Path> {
    companion object
    /**
     * Open so subclasses can change the exclusions; entries are compared against the extension
     * without its dot.
     */
    open val ignoredExts: Set<String> = setOf("svg")

    override suspend fun isApplicable(file: Path): Boolean {
        if (languageProvider.language(file) != EmbLanguage.unknown) {
            return true
        }
        return unknownLanguageAllowed(file)
    }

    // Files of unknown language are accepted only if they are non-empty, at most 1 MB and look like text
    protected suspend fun unknownLanguageAllowed(file: Path): Boolean {
        if (!file.isRegularFile()) {
            return false
        }
        if (file.extension in ignoredExts) {
            return false
        }
        val size = file.fileSize()
        // Zero-byte files and those over 1,000,000 bytes are rejected before the file head is
        // read.
        if (size > 0 && size <= 1_000_000) {
            return fileSystemProvider.isFileHeadTextBased(file)
        }
        return false
    }

    override suspend fun extractCodeChunks(id: FileSplitterId, file: Path, basePath: Path): List<IndexableChunk> {
        val text = documentProvider.charsByPath(file)?.let { FileUtils.normalizeFileContent(it) }?.toString()
            ?: return emptyList()
        val relativePath = file.relativeTo(basePath).toString()
        return text.splitTextByNewlines(1200).map {
            val sourcePosition = SourcePosition(
                relativePath,
                it.offsetRange.first,
                it.offsetRange.endInclusive.toUInt() + 1u
            )

            IndexableChunk(
                sourcePosition.toString(),
                it.content,
                sourcePosition,
                meta = mapOf(MetaKey.Filepath to relativePath)
            )
        }
    }
}
