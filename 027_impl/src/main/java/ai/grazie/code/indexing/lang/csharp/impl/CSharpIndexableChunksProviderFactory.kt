/*
 * Builds the C# chunk provider. A lambda that creates a fresh adapted C# parser on each call is
 * paired with a C# declaration extractor, which reads syntax kinds through
 * CSharpElementTypeAdapter. Both are wrapped and handed, together with the document provider, to
 * DefaultIndexableChunksProvider.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.csharp.CSharpCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import fleet.com.jetbrains.csharp.CSharpFleetParser

import java.nio.file.Path

class CSharpIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableChunk, Path> {
        // Passed as a factory rather than an instance, so each invocation yields a new
        // CSharpFleetParser wrapped twice: asParser adapts it, then EmbParserAdapter adapts that
        // result to EmbParser.
        val parser: () -> EmbParser = {
            EmbParserAdapter(asParser(CSharpFleetParser()))
        }
        return DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                CSharpCodeDeclarationExtractor(languageProvider, CSharpElementTypeAdapter),
                parser
            )
        )
    }
}
