/*
 * Adapts CSharpSymbolCollector to the EmbCommonSymbolCollector interface. Applicability checks and
 * symbol collection are forwarded unchanged, and each collected symbol is wrapped in
 * EmbSymbolDefinitionImpl. Symbol type strings are translated into index categories.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class CSharpEmbSymbolCollectorImpl (
  private val symbolCollector: CSharpSymbolCollector<Path>,
) : EmbCommonSymbolCollector<Path> {
  override suspend fun isApplicable(path: Path): Boolean =
    symbolCollector.isApplicable(path)

  override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> =
    symbolCollector.collectSymbols(path).map(::EmbSymbolDefinitionImpl)

  /**
   * The string is first parsed by the collector, then mapped. A class gives CLASSES; a method or a
   * constructor gives METHODS; a property gives PROPERTIES. Any other result gives null.
   */
  override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
    return when (symbolCollector.typeStrToSymbolType(type)) {
      CSharpSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
      CSharpSymbolCollector.SymbolType.METHOD, CSharpSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
      CSharpSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
      else -> null
    }
  }
}
