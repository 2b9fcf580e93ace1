/*
 * Builds the indexing client configuration for files addressed by `java.nio.file.Path`, filling
 * every constructor slot with a ready-made default so that callers can override just the pieces
 * they need.
 */
package ai.grazie.code.indexing.client.config

import ai.grazie.code.indexing.ce.impl.EmbDocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbFileSystemProviderImpl
import ai.grazie.code.indexing.ce.impl.EmbLanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import java.nio.file.Path

/**
 * Each argument is handed unchanged to `EmbarkIndexingClientConfig`; this class adds no state or
 * behaviour of its own. The three providers default to new `...Impl` instances per construction,
 * while the factory list defaults to the single shared top-level list.
 */
internal class EmbarkDefaultIndexingClientConfig(
    fileSystemProvider: EmbFileSystemProvider<Path> = EmbFileSystemProviderImpl(),
    documentProvider: EmbDocumentProvider<Path, Path> = EmbDocumentProviderImpl(),
    languageProvider: EmbLanguageProvider<Path> = EmbLanguageProviderImpl(),
    indexableElementProviderFactories: List<IndexableElementProviderFactory> = defaultIndexableElementFactories
) : EmbarkIndexingClientConfig<Path, Path>(
    fileSystemProvider,
    documentProvider,
    languageProvider,
    indexableElementProviderFactories
)
