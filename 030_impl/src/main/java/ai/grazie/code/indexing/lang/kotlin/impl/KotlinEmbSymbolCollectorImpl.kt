/*
 * Adapts a Kotlin symbol collector to the common embedding symbol collector interface.
 * Applicability checks and symbol collection for a path are forwarded to the wrapped collector,
 * and each collected symbol is wrapped in EmbSymbolDefinitionImpl. Symbol type strings are mapped
 * onto index item categories.
 */
package ai.grazie.code.indexing.lang.kotlin.impl

import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector.SymbolType
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.IndexItemType.CLASSES
import ai.grazie.code.indexing.model.IndexItemType.METHODS
import ai.grazie.code.indexing.model.IndexItemType.PROPERTIES

import java.nio.file.Path

class KotlinEmbSymbolCollectorImpl(private val symbolCollector: KotlinSymbolCollector<Path>) : EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean = symbolCollector.isApplicable(path)

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        // One definition is produced per collected symbol, in the collector's order, so an empty
        // collection gives an empty list.
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        // Classes and objects both go to CLASSES, functions and constructors to METHODS, and
        // properties to PROPERTIES; any other result of the string conversion falls to else and
        // yields null, leaving that symbol type without an index category.
        return when (symbolCollector.typeStrToSymbolType(type)) {
            SymbolType.CLASS, SymbolType.OBJECT -> CLASSES
            SymbolType.FUNCTION, SymbolType.CONSTRUCTOR -> METHODS
            SymbolType.PROPERTY -> PROPERTIES
            else -> null
        }
    }
}
