/*
 * Builds the provider that cuts Java documents into indexable chunks. A
 * DefaultIndexableChunksProvider reads documents through the given document provider and hands
 * them to a wrapper. That wrapper pairs a JavaCodeDeclarationExtractor, set up with the language
 * provider and the Java element types from JavaElementTypeAdapter, with a parser factory.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.java.JavaCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import java.nio.file.Path

public class JavaIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    /**
     * The parser is passed as a lambda, so each call of it builds a fresh JavaParser inside an
     * EmbParserAdapter. The wrapper decides when that call happens.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableChunk, Path> =
        DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                JavaCodeDeclarationExtractor(languageProvider, JavaElementTypeAdapter),
                { EmbParserAdapter(JavaParser()) }
            )
        )
}
