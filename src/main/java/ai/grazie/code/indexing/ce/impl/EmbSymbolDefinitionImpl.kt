/*
 * Copies the name, offset and optional type of a symbol definition into the embedding symbol
 * interface, reading each value once at construction.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbSymbolDefinition
import ai.grazie.code.insight.model.SymbolDefinition

class EmbSymbolDefinitionImpl(symbolDefinition: SymbolDefinition) : EmbSymbolDefinition {
    override val name: String = symbolDefinition.name
    override val offset: Int = symbolDefinition.offset
    override val type: String? = symbolDefinition.type
}
