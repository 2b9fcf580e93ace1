/*
 * Builds the Python symbol-name indexing pipeline from the given language and document providers.
 * The providers are wrapped once, and the same wrapped instances go to both the syntax node
 * provider and the symbol collector, so both read the same sources. Collected symbols flow through
 * PythonEmbSymbolCollectorImpl into a DefaultIndexableSymbolNamesProvider.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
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

import java.nio.file.Path

class PythonIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        val languageProviderImpl = LanguageProviderImpl(languageProvider)
        // Only Language.python has a parser factory in this map, and each call to that factory
        // creates a new PythonParser.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(
            languageProviderImpl,
            documentProviderImpl,
            mapOf(Language.python to { PythonParser() })
        )
        // The collector gets its syntax trees through the syntax node provider built above rather
        // than parsing on its own.
        val symbolCollector = PythonEmbSymbolCollectorImpl(
            PythonSymbolCollector(
                languageProviderImpl,
                documentProviderImpl,
                syntaxNodeProvider,
            )
        )
        return DefaultIndexableSymbolNamesProvider(symbolCollector)
    }
}
