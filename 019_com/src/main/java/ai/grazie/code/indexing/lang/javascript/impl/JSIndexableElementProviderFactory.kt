/*
 * Builds the JavaScript/TypeScript indexable element provider from two parts, a symbol collector
 * and a declaration extractor. create passes the caller's language and document providers to both
 * parts. For the collector, the providers are wrapped in Impl classes and combined with a cached
 * syntax node provider that picks a parser per language. The extractor instead receives the
 * JSElementTypeAdapter types and a factory producing JSX parser adapters.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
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
import ai.grazie.code.indexing.lang.javascript.JSCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import fleet.com.intellij.javascript.JsxPsiParser
import fleet.com.intellij.javascript.TxPsiParser
import java.nio.file.Path

class JSIndexableElementProviderFactory : IndexableElementProviderFactory {
    fun buildEmbCommonSymbolCollector(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>
    ): EmbCommonSymbolCollector<Path> {
        // Fresh wrappers are built on every call. So each collector returned here gets its own
        // CachedSyntaxNodeProvider and shares none of that instance's state with the others.
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        val languageProviderImpl = LanguageProviderImpl(languageProvider)

        // Parsers are supplied as lambdas, so one is built only when the provider invokes the
        // entry, not here. TypeScript maps to TxPsiParser and JavaScript to JsxPsiParser. No other
        // language has an entry.
        val syntaxNodeProvider = CachedSyntaxNodeProvider<Path>(
            languageProviderImpl, documentProviderImpl, mapOf(
                Language.typeScript to { TxPsiParser().asParser() },
                Language.javaScript to { JsxPsiParser().asParser() },
            )
        )

        // The same language, document and syntax node providers go to the TypeScript collector,
        // which the JS adapter then wraps.
        return JSEmbSymbolCollectorImpl(
            TypescriptSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider)
        )
    }

    /**
     * Each call builds a new symbol collector and a new extractor. Nothing is reused between
     * calls.
     */
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableElementProvider<Path> {
        // The extractor's parser factory builds a JsxPsiParser regardless of language. Each
        // invocation returns a new EmbParserAdapter around a new parser.
        return BaseIndexableElementProvider(
            buildEmbCommonSymbolCollector(languageProvider, documentProvider),
            documentProvider, JSCodeDeclarationExtractor(
                languageProvider,
                JSElementTypeAdapter,
                { EmbParserAdapter(JsxPsiParser().asParser()) }
            )
        )
    }
}
