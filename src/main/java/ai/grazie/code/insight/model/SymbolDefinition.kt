package ai.grazie.code.insight.model

/** A symbol a file defines: its name, the offset of the name and the kind of symbol (when known). */
data class SymbolDefinition(val name: String, val offset: Int, val type: String?)
