/*
 * Builds a DefaultTextIndexableChunksProvider from the language, document and file system
 * providers it is given, passing them through unchanged. The factory holds no state, so each
 * create call returns a new provider bound only to the arguments of that call.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

class DefaultTextIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableChunk, Path> =
        DefaultTextIndexableChunksProvider(
            languageProvider,
            documentProvider,
            fileSystemProvider
        )
}
