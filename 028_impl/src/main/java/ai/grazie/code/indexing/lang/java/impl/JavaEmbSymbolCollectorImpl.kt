/*
 * Adapts a path-based JavaSymbolCollector to the EmbCommonSymbolCollector contract. Applicability
 * checks pass straight through, each collected symbol is wrapped in an EmbSymbolDefinitionImpl,
 * and symbol type strings are turned into index item types.
 */
package ai.grazie.code.indexing.lang.java.impl

import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.java.resolve.JavaSymbolCollector.SymbolType
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import java.nio.file.Path

class JavaEmbSymbolCollectorImpl(
    private val javaSymbolCollector: JavaSymbolCollector<Path>,
) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return javaSymbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return javaSymbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    /**
     * The string is first parsed by the wrapped collector. Class, method and field then map to
     * CLASSES, METHODS and PROPERTIES, and any other symbol type gives null.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        val symbolType = javaSymbolCollector.typeStrToSymbolType(type)
        return when (symbolType) {
            SymbolType.CLASS -> IndexItemType.CLASSES
            SymbolType.METHOD -> IndexItemType.METHODS
            SymbolType.FIELD -> IndexItemType.PROPERTIES
            else -> null
        }
    }
}
