/*
 * Adapts the TypeScript symbol collector to the common embedding-layer collector interface.
 * Applicability checks and symbol collection are delegated directly, and each collected symbol is
 * wrapped in EmbSymbolDefinitionImpl. Symbol type strings are translated into index item
 * categories.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class JSEmbSymbolCollectorImpl(
    private val symbolCollector: TypescriptSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    /**
     * Suspends while the wrapped collector runs. Mapping keeps the collector's order and count of
     * symbols.
     */
    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map(::EmbSymbolDefinitionImpl)
    }

    /**
     * The string is first parsed by the wrapped collector, then its symbol type is mapped. For
     * example, a string that parses to FUNCTION yields METHODS. Any symbol type not listed yields
     * null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            TypescriptSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            TypescriptSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS

            // Properties and fields both land in the same PROPERTIES category.
            TypescriptSymbolCollector.SymbolType.PROPERTY,
            TypescriptSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES

            else -> null
        }
    }
}
