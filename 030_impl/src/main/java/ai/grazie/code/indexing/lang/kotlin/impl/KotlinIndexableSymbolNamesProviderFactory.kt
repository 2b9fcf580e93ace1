/*
 * Builds the provider of indexable Kotlin symbol names by stacking adapters. The supplied document
 * and language providers are wrapped, and a cached syntax-node provider is set up to parse with a
 * new KotlinParser. A Kotlin symbol collector that reads those trees is then adapted to the common
 * collector interface that DefaultIndexableSymbolNamesProvider consumes.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.KotlinParser
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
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

class KotlinIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<
        IndexableSymbolName, Path
        > {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>,
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        val languageProviderImpl = LanguageProviderImpl(languageProvider)
        // The parser map holds a single entry, so the node provider is given a parser factory for
        // Language.kotlin only; the lambda lets it create parsers on demand rather than sharing
        // one instance.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(languageProviderImpl, documentProviderImpl, mapOf(Language.kotlin to {
            KotlinParser()
        }))
        // The same wrapped language and document providers feed both the node provider and the
        // symbol collector, so parsing and collection work from the same document and language
        // views.
        val symbolCollector = KotlinEmbSymbolCollectorImpl(KotlinSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider))
        return DefaultIndexableSymbolNamesProvider(symbolCollector)
    }
}
