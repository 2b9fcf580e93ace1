/*
 * Adapts a PythonSymbolCollector to EmbCommonSymbolCollector: it passes applicability checks and
 * collection straight through, wraps each collected symbol in EmbSymbolDefinitionImpl, and turns
 * symbol type names into index item types.
 */
package ai.grazie.code.indexing.lang.python.impl

import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class PythonEmbSymbolCollectorImpl(
    private val symbolCollector: PythonSymbolCollector<Path>,
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean = symbolCollector.isApplicable(path)

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map(::EmbSymbolDefinitionImpl)
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? =
        when (PythonSymbolCollector.SymbolType.entries.firstOrNull { it.name == type }) {
            PythonSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            PythonSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            else -> null
        }
}
