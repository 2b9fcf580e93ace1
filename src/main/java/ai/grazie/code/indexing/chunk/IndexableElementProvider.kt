package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

/** Cuts the files it accepts into code chunks and, where it knows the language's symbols, symbol names. */
interface IndexableElementProvider<PathT> {
    suspend fun isApplicable(file: PathT): Boolean

    suspend fun extractCodeChunks(splitterId: FileSplitterId, elementPath: PathT, basePath: PathT): List<IndexableChunk>

    /** A provider that knows no symbols of its files gives none. */
    suspend fun extractSymbolNames(path: PathT, basePath: PathT, types: Set<IndexItemType>): List<IndexableEntity> = emptyList()
}

/** Makes the element provider of one language over the given providers. */
interface IndexableElementProviderFactory {
    fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableElementProvider<Path>
}
