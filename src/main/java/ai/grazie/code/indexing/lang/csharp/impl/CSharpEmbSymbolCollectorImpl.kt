/*
 * Adapts a CSharpSymbolCollector to the EmbCommonSymbolCollector interface over file paths.
 * Applicability checks and symbol collection are passed straight to the wrapped collector, and
 * each result is wrapped in EmbSymbolDefinitionImpl. Symbol type strings are turned into index
 * buckets.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.fetaures.csharp.resolve.CSharpSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType

import java.nio.file.Path

class CSharpEmbSymbolCollectorImpl(
    private val symbolCollector: CSharpSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    /**
     * The wrapped collector alone decides applicability; no extra filtering happens here.
     */
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        // Each collected definition is wrapped one to one, keeping the collector's order.
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    /**
     * Constructors share the METHODS bucket with methods; every other symbol type maps to null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // The string is first parsed by the wrapped collector, so how unknown strings are handled
        // depends on typeStrToSymbolType.
        return when (symbolCollector.typeStrToSymbolType(type)) {
            CSharpSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            CSharpSymbolCollector.SymbolType.METHOD, CSharpSymbolCollector.SymbolType.CONSTRUCTOR -> IndexItemType.METHODS
            CSharpSymbolCollector.SymbolType.PROPERTY -> IndexItemType.PROPERTIES
            else -> null
        }
    }
}
