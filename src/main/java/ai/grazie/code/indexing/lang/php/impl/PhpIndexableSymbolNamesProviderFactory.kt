/*
 * Builds the PHP symbol-name provider. It wraps the raw providers, gives them to a cached
 * syntax-node provider and to PhpSymbolCollector, then exposes the collector through
 * PhpEmbSymbolCollectorImpl and DefaultIndexableSymbolNamesProvider. fileSystemProvider is not
 * used.
 */
package ai.grazie.code.indexing.lang.php.impl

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
import java.nio.file.Path

internal class PhpIndexableSymbolNamesProviderFactory : IndexableEntityProviderFactory<IndexableSymbolName, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableSymbolName, Path> {
        // These locals shadow the parameters, so all code below sees the wrapped Impl providers.
        // The collector and the syntax-node provider also share the same instances.
        val documentProvider = DocumentProviderImpl(documentProvider)
        val languageProvider = LanguageProviderImpl(languageProvider)
        // Only Language.PHP is mapped to a parser factory, and that lambda creates a new
        // PhpFleetParser each time it is called.
        val syntaxNodeProvider = CachedSyntaxNodeProvider(
            languageProvider,
            documentProvider,
            mapOf(
                Language.PHP to { PhpFleetParser().asParser() }
            )
        )
        return DefaultIndexableSymbolNamesProvider(
            PhpEmbSymbolCollectorImpl(
                PhpSymbolCollector(
                    languageProvider = languageProvider,
                    documentProvider = documentProvider,
                    syntaxNodeProvider = syntaxNodeProvider
                )
            )
        )
    }
}
