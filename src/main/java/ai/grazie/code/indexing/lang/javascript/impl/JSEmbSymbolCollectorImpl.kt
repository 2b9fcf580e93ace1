/*
 * Adapts a TypescriptSymbolCollector to the EmbCommonSymbolCollector interface. The applicability
 * check and symbol collection go straight to the wrapped collector, and each collected symbol is
 * wrapped in EmbSymbolDefinitionImpl. Symbol type strings are turned into index categories.
 */
package ai.grazie.code.indexing.lang.javascript.impl

import ai.grazie.code.features.typescript.resolve.TypescriptSymbolCollector
import ai.grazie.code.indexing.ce.impl.EmbSymbolDefinitionImpl
import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.indexing.model.IndexItemType

import java.nio.file.Path

class JSEmbSymbolCollectorImpl(private val symbolCollector: TypescriptSymbolCollector<Path>) :
    EmbCommonSymbolCollector<Path> {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition> {
        return symbolCollector.collectSymbols(path).map { EmbSymbolDefinitionImpl(it) }
    }

    /**
     * Parses the string with typeStrToSymbolType and then maps the result: CLASS becomes CLASSES,
     * FUNCTION becomes METHODS, and PROPERTY and FIELD both become PROPERTIES.
     */
    override fun getIndexTypeBySymbolType(type: String): IndexItemType? {
        return when (symbolCollector.typeStrToSymbolType(type)) {
            TypescriptSymbolCollector.SymbolType.CLASS -> {
                IndexItemType.CLASSES
            }
            TypescriptSymbolCollector.SymbolType.FUNCTION -> {
                IndexItemType.METHODS
            }
            TypescriptSymbolCollector.SymbolType.PROPERTY,
            TypescriptSymbolCollector.SymbolType.FIELD, -> {
                IndexItemType.PROPERTIES
            }
            else -> {
                // Any other symbol type gets no index category.
                null
            }
        }
    }
}
