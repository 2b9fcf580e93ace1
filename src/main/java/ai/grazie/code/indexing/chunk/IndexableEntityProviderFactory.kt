package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.model.index.IndexableEntity

/**
 * Factory for creating [IndexableEntityProvider]
 */
interface IndexableEntityProviderFactory<EntityT : IndexableEntity, PathT> {
    /**
     * Method that returns [IndexableEntityProvider] that depends on only
     * [EmbFileSystemProvider], [EmbDocumentProvider] and [EmbLanguageProvider]
     */
    fun create(
        languageProvider: EmbLanguageProvider<PathT>,
        documentProvider: EmbDocumentProvider<PathT, *>,
        fileSystemProvider: EmbFileSystemProvider<PathT>
    ): IndexableEntityProvider<EntityT, PathT>
}
