/*
 * Assembles the C# symbol-name provider as a chain. The incoming providers are wrapped, and a
 * syntax node provider is set up to parse C# documents with a fresh CSharpFleetParser.
 * CSharpSymbolCollector is built over that node provider and the wrapped providers, and its result
 * reaches DefaultIndexableSymbolNamesProvider through CSharpEmbSymbolCollectorImpl.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.DefaultIndexableSymbolNamesProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.types.IndexableSymbolName
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser

import fleet.com.jetbrains.csharp.CSharpFleetParser

import java.nio.file.Path

class CSharpIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // These vals shadow the parameters of the same name, so every later use in this method,
        // including both constructors below, receives the wrapped instances rather than the raw
        // ones.
        val documentProvider = DocumentProviderImpl(documentProvider)
        val languageProvider = LanguageProviderImpl(languageProvider)

        // The parser map has a single entry, keyed by Language.cSharp, and its lambda builds a new
        // parser each time it is called.
        val syntaxNodeProvider = CachedSyntaxNodeProvider<Path>(
            languageProvider,
            documentProvider,
            mapOf(
                Language.cSharp to { CSharpFleetParser().asParser() }
            )
        )

        val symbolProvider = CSharpEmbSymbolCollectorImpl(
            symbolCollector = CSharpSymbolCollector(
                languageProvider,
                documentProvider,
                syntaxNodeProvider
            )
        )
        return DefaultIndexableSymbolNamesProvider(symbolProvider)
    }
}
