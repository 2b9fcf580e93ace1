/*
 * Models the symbols a collector finds in a path, and maps a symbol's type string to an index item
 * type, or null.
 */
package ai.grazie.code.indexing.ce.model

import ai.grazie.code.indexing.model.IndexItemType

interface EmbSymbolDefinition {
    val name: String
    val offset: Int
    val type: String?
}

interface EmbCommonSymbolCollector<Path> {
    suspend fun isApplicable(path: Path): Boolean
    suspend fun collectSymbols(path: Path): List<EmbSymbolDefinition>
    fun getIndexTypeBySymbolType(type: String): IndexItemType?
}
