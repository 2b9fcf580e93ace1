/*
 * Builds the Python IndexableElementProvider by joining a symbol collector and a declaration
 * extractor that use the same language and document providers. The symbol collector path wraps the
 * providers in DocumentProviderImpl and LanguageProviderImpl, registers a Python parser with
 * CachedSyntaxNodeProvider, and passes all three to PythonSymbolCollector, which
 * PythonEmbSymbolCollectorImpl adapts. The extractor gets the unwrapped language provider,
 * PythonElementTypeAdapter for type lookups, and its own parser factory, so it does not reuse the
 * symbol path's parser.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.PythonParser
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.indexing.ce.impl.DocumentProviderImpl
import ai.grazie.code.indexing.ce.impl.LanguageProviderImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.BaseIndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.lang.python.PythonCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import java.nio.file.Path

class PythonIndexableElementProviderFactory : IndexableElementProviderFactory {
    /**
     * Public, so it can be called without create; each call makes new wrappers and a new syntax
     * node provider.
     */
    fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
    ): EmbCommonSymbolCollector<Path> {
        val commonDocumentProvider = DocumentProviderImpl(documentProvider)
        val commonLanguageProvider = LanguageProviderImpl(languageProvider)
        // Only Language.python has a parser entry, and the lambda creates a new PythonParser each
        // time it runs.
        val syntaxNodeProvider =
            CachedSyntaxNodeProvider(commonLanguageProvider, commonDocumentProvider, mapOf(Language.python to { PythonParser() }))

        val pythonSymbolCollector =
            PythonSymbolCollector(
                languageProvider = commonLanguageProvider,
                documentProvider = commonDocumentProvider,
                syntaxNodeProvider = syntaxNodeProvider,
            )
        return PythonEmbSymbolCollectorImpl(pythonSymbolCollector)
    }

    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableElementProvider<Path> {
        // documentProvider reaches BaseIndexableElementProvider directly, while the symbol
        // collector reads the same provider through DocumentProviderImpl.
        return BaseIndexableElementProvider(
            buildEmbCommonSymbolCollector(languageProvider, documentProvider), documentProvider,
            PythonCodeDeclarationExtractor(languageProvider, PythonElementTypeAdapter, { EmbParserAdapter(PythonParser()) })
        )
    }
}
