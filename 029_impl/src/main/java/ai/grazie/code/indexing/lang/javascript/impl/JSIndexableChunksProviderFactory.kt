/*
 * Builds the chunk provider for JavaScript sources. The factory connects the given document
 * provider to a DefaultIndexableChunksProvider whose declarations come from
 * JSCodeDeclarationExtractor, and that extractor is reached through
 * CodeDeclarationExtractorParserWrapper together with a JSX parser.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractor
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.javascript.JSCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import fleet.com.intellij.javascript.JsxPsiParser

import java.nio.file.Path

/**
 * Creates chunk providers that extract declarations with [JSCodeDeclarationExtractor] using the JSX parser.
 */
class JSIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // JSElementTypeAdapter tells the extractor which JavaScript and TypeScript node kinds to
        // look for. The parser is passed as a lambda, so each call builds a new JsxPsiParser,
        // wrapped by asParser and then EmbParserAdapter, instead of sharing one instance.
        return DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                JSCodeDeclarationExtractor(languageProvider, JSElementTypeAdapter),
                { EmbParserAdapter(asParser(JsxPsiParser())) },
            )
        )
    }
}
