/*
 * Assembles the C# IndexableElementProvider from a symbol collector and a declaration extractor,
 * both backed by the Fleet C# parser. create() first calls buildEmbCommonSymbolCollector. That
 * method wraps the raw language and document providers in their Impl adapters and passes the same
 * adapter instances to both CSharpSymbolCollector and its CachedSyntaxNodeProvider. The extractor
 * instead gets the raw language provider, the shared CSharpElementTypeAdapter object, and a
 * factory for its own parser. Each create() call builds a fresh collector and extractor.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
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
import ai.grazie.code.indexing.lang.csharp.CSharpCodeDeclarationExtractor
import ai.grazie.code.insight.psi.fleet.CachedSyntaxNodeProvider
import ai.grazie.code.insight.psi.fleet.asParser
import ai.grazie.code.indexing.parser.impl.EmbParserAdapter

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.CSharpFleetParser

import java.nio.file.Path

class CSharpIndexableElementProviderFactory: IndexableElementProviderFactory {
  fun buildEmbCommonSymbolCollector(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
  ): EmbCommonSymbolCollector<Path> {
    // One shared adapter instance per provider for both the symbol collector and the syntax node cache
    val documentProviderImpl = DocumentProviderImpl(documentProvider)
    val languageProviderImpl = LanguageProviderImpl(languageProvider)
    // The node provider maps only Language.cSharp to a parser. Its lambda builds a new
    // CSharpFleetParser each time it is invoked.
    val symbolCollector = CSharpSymbolCollector(
      languageProvider = languageProviderImpl,
      documentProvider = documentProviderImpl,
      syntaxNodeProvider = CachedSyntaxNodeProvider(
        languageProvider = languageProviderImpl,
        documentProvider = documentProviderImpl,
        mapOf(
          Language.cSharp to { CSharpFleetParser().asParser() },
        ),
      )
    )

    return CSharpEmbSymbolCollectorImpl(symbolCollector)
  }

  override fun create(
    languageProvider: EmbLanguageProvider<Path>,
    documentProvider: EmbDocumentProvider<Path, *>,
    fileSystemProvider: EmbFileSystemProvider<Path>,
  ): IndexableElementProvider<Path> {
    return BaseIndexableElementProvider(
      buildEmbCommonSymbolCollector(languageProvider, documentProvider),
      documentProvider,
      CSharpCodeDeclarationExtractor<Path, IElementType>(
        languageProvider,
        CSharpElementTypeAdapter,
        { EmbParserAdapter(CSharpFleetParser().asParser()) }
      )
    )
  }
}
