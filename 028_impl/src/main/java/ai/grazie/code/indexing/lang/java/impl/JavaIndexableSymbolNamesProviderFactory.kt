/*
 * Assembles the provider that yields Java symbol names for indexing. The raw document and language
 * providers are wrapped in their Impl adapters, which a cached syntax node provider and a
 * JavaSymbolCollector then share. That collector is adapted by JavaEmbSymbolCollectorImpl and
 * handed to DefaultIndexableSymbolNamesProvider.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.JavaParser
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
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

class JavaIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        val documentProviderImpl = DocumentProviderImpl(documentProvider)
        val languageProviderImpl = LanguageProviderImpl(languageProvider)
        // Only Language.java has a parser factory in this map, so the cache builds syntax trees
        // only with a JavaParser made by that lambda. The collector below receives these same
        // provider instances and this node provider.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(
            languageProviderImpl,
            documentProviderImpl,
            mapOf(
                Language.java to { JavaParser() }
            )
        )
        val symbolCollector = JavaEmbSymbolCollectorImpl(
            JavaSymbolCollector(languageProviderImpl, documentProviderImpl, syntaxNodeProvider)
        )

        return DefaultIndexableSymbolNamesProvider(symbolCollector)
    }
}
