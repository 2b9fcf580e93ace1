/*
 * Hands the three providers straight to a new DefaultTextIndexableElementProvider, so each create
 * call yields a separate instance that shares the caller's providers.
 */
package ai.grazie.code.indexing.index.elements

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import java.nio.file.Path

class DefaultTextIndexableElementProviderFactory : IndexableElementProviderFactory {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> {
        // Arguments pass through in constructor order: language, document, then file system
        // provider.
        return DefaultTextIndexableElementProvider(languageProvider, documentProvider, fileSystemProvider)
    }
}
