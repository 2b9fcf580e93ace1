/*
 * Bridges a path-based PHP symbol collector to the common collector interface. Applicability
 * checks pass straight through, and each collected symbol is wrapped in EmbSymbolDefinitionImpl.
 * Symbol type names are mapped to index item categories.
 */
package ai.grazie.code.indexing.lang.php.impl

import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

internal class PhpEmbSymbolCollectorImpl(private val symbolCollector: PhpSymbolCollector<Path>) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean = symbolCollector.isApplicable(path)

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> =
        symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // Matches the exact, case-sensitive enum name, so "CLASS" gives CLASSES, while "class" or
        // an unknown name gives null.
        val symbolType = PhpSymbolCollector.SymbolType.entries.firstOrNull { it.name == type }
        return when (symbolType) {
            PhpSymbolCollector.SymbolType.CLASS -> IndexItemType.CLASSES
            // Free functions and methods both go into METHODS.
            PhpSymbolCollector.SymbolType.FUNCTION -> IndexItemType.METHODS
            PhpSymbolCollector.SymbolType.METHOD -> IndexItemType.METHODS
            PhpSymbolCollector.SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }
}
