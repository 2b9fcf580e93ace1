/*
 * Holds the file system, document and language providers, over Path, next to the entity provider
 * factories whose create method takes exactly these three providers.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import java.nio.file.Path

open class EmbarkIndexingClientConfig(
    val fileSystemProvider: EmbFileSystemProvider<Path>,
    val documentProvider: EmbDocumentProvider<Path, Path>,
    val languageProvider: EmbLanguageProvider<Path>,
    val indexableEntityProviderFactories: List<IndexableEntityProviderFactory<*, Path>>
)
