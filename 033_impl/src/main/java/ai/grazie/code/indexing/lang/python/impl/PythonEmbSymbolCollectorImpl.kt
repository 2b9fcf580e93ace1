/*
 * Adapts a Path-based Python symbol collector to the common embedding symbol-collector interface:
 * it passes applicability checks and collection straight to the wrapped collector and wraps each
 * result in an EmbSymbolDefinitionImpl.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType

import java.nio.file.Path

class PythonEmbSymbolCollectorImpl(
    private val symbolCollector: PythonSymbolCollector<Path>
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    /**
     * Matches the string against SymbolType entry names exactly and case-sensitively, so "CLASS"
     * gives CLASSES and "FUNCTION" gives METHODS, while any other entry or an unknown string gives
     * null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? =
        when (PythonSymbolCollector.SymbolType.entries.firstOrNull { it.name == type }) {
            PythonSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            PythonSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            else -> null
        }
}
