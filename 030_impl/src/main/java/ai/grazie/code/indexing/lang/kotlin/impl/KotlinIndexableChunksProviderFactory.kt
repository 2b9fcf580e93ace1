/*
 * Builds the provider that splits Kotlin documents into indexable code chunks. Documents come from
 * the supplied document provider and pass to a declaration extractor. That extractor combines the
 * language provider with the Kotlin element type table to recognise declarations.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.kotlin.KotlinCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

class KotlinIndexableChunksProviderFactory : IndexableEntityProviderFactory<
        IndexableChunk, Path
        > {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableEntityProvider<IndexableChunk, Path> {
        return DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(KotlinCodeDeclarationExtractor(languageProvider, KotlinElementTypeAdapter)) {
                EmbParserAdapter(KotlinParser())
            }
        )
    }
}
