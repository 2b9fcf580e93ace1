/*
 * Builds the chunk provider used to index Python files. A DefaultIndexableChunksProvider reads
 * documents through the given document provider and hands them to a parser wrapper. That wrapper
 * pairs the Python declaration extractor, which is set up with the language provider and the
 * Python element-type mapping, with a parser factory.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.python.PythonCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import java.nio.file.Path

class PythonIndexableChunksProviderFactory: IndexableEntityProviderFactory<IndexableChunk, Path> {

    /**
     * The parser is supplied as a lambda rather than as an instance, so each time the wrapper
     * invokes it, a new EmbParserAdapter around a fresh PythonParser is built.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableEntityProvider<IndexableChunk, Path> =
        DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                PythonCodeDeclarationExtractor(languageProvider, PythonElementTypeAdapter),
                { EmbParserAdapter(PythonParser()) }
            )
        )
}
