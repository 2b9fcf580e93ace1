/*
 * Builds the PHP chunk provider by wiring the given document provider into a
 * DefaultIndexableChunksProvider. Declarations are extracted by PhpCodeDeclarationExtractor, using
 * the language provider and PhpElementTypeAdapter. The parser is passed as a lambda, so the
 * wrapper gets a new EmbParserAdapter around a new PhpFleetParser each time it calls it.
 * fileSystemProvider is not used.
 */
package ai.grazie.code.indexing.lang.php.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.DefaultIndexableChunksProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProvider
import ai.grazie.code.indexing.chunk.IndexableEntityProviderFactory
import ai.grazie.code.indexing.lang.php.PhpCodeDeclarationExtractor
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter
import java.nio.file.Path

internal class PhpIndexableChunksProviderFactory : IndexableEntityProviderFactory<IndexableChunk, Path> {
    override fun create(
        languageProvider: EmbLanguageProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, *>,
        fileSystemProvider: EmbFileSystemProvider<Path>
    ): IndexableEntityProvider<IndexableChunk, Path> =
        DefaultIndexableChunksProvider(
            documentProvider,
            CodeDeclarationExtractorParserWrapper(
                PhpCodeDeclarationExtractor(languageProvider, PhpElementTypeAdapter),
                { EmbParserAdapter(PhpFleetParser().asParser()) },
            )
        )
}
