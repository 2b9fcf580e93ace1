/*
 * Builds the symbol-name provider for JavaScript and TypeScript. The raw document and language
 * providers are wrapped first, then used to build a cached syntax-node provider that picks its
 * parser by language. That node provider feeds a TypescriptSymbolCollector, which
 * JSEmbSymbolCollectorImpl adapts before it is handed to DefaultIndexableSymbolNamesProvider.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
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

import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser

import java.nio.file.Path

class JSIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // The syntax-node provider and the TypeScript collector both receive these same two
        // wrapper instances.
        val emDocumentProvider = DocumentProviderImpl(documentProvider)
        val emLanguageProvider = LanguageProviderImpl(languageProvider)
        // TypeScript files are parsed with TxPsiParser and JavaScript files with JsxPsiParser.
        // Each map value is a lambda, so a parser is only built when that entry is called.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(
            emLanguageProvider,
            emDocumentProvider,
            mapOf(
                Language.typeScript to { TxPsiParser().asParser() },
                Language.javaScript to { JsxPsiParser().asParser() },
            ),
        )
        // The collector takes the wrapped providers, not the raw ones passed to create. The
        // adapter around it converts its results and symbol types for the indexing layer.
        val symbolCollector = JSEmbSymbolCollectorImpl(
            TypescriptSymbolCollector(
                languageProvider = emLanguageProvider,
                documentProvider = emDocumentProvider,
                syntaxNodeProvider = syntaxNodeProvider
            )
        )
        return DefaultIndexableSymbolNamesProvider(symbolCollector)
    }
}
