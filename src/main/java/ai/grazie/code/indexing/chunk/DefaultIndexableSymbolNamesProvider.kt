/*
 * Turns the symbols that a collector finds in one file into indexable class, method and property
 * names. Each name is tagged with a source span inside a normalized path relative to the base
 * directory. The applicability check goes straight to the same collector. Symbols that lack a type
 * or a name, or whose index type is not in the allowed list, are dropped.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbCommonSymbolCollector
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.types.IndexableClass
import ai.grazie.code.indexing.types.IndexableMethod
import ai.grazie.code.indexing.types.IndexableProperty
import ai.grazie.code.indexing.types.IndexableSymbolName
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.relativeTo

/**
 * Default filter; the when below builds entities only for these three types, so any other type
 * added here still yields nothing.
 */
private val defaultSymbolNamesTypes = listOf(
    IndexItemType.CLASSES,
    IndexItemType.METHODS,
    IndexItemType.PROPERTIES
)

class DefaultIndexableSymbolNamesProvider(
    private val symbolCollector: EmbCommonSymbolCollector<Path>,
    private val indexItemTypes: List<IndexItemType> = defaultSymbolNamesTypes
) : IndexableSymbolNamesProvider<Path>() {
    override suspend fun isApplicable(path: Path): Boolean {
        return symbolCollector.isApplicable(path)
    }

    override suspend fun extractEntities(
        basePath: Path,
        filePath: Path
    ): List<IndexableSymbolName> {
        // The relative path is computed once per file and shared by every symbol's position.
        val relativeFilePath = FileUtils.toNormalizedPath(filePath.relativeTo(basePath).toString())

        return symbolCollector.collectSymbols(filePath)
            .asSequence()
            .mapNotNull { symbol ->
                val symbolType = symbol.type
                    ?: return@mapNotNull null

                val indexType = symbolCollector.getIndexTypeBySymbolType(symbolType)
                    ?.takeIf { indexItemTypes.contains(it) }
                    ?: return@mapNotNull null

                val symbolName = symbol.name
                    ?: return@mapNotNull null
                // The span covers only the name, from its offset to the offset plus the name
                // length; for example, offset 120 with name run gives 120 to 123.
                val position = SourcePosition(
                    relativeFilePath,
                    symbol.offset.toUInt(),
                    (symbol.offset + symbolName.length).toUInt()
                )

                when (indexType) {
                    IndexItemType.CLASSES -> IndexableClass(symbolName, position, mapOf())
                    IndexItemType.METHODS -> IndexableMethod(symbolName, position, mapOf())
                    IndexItemType.PROPERTIES -> IndexableProperty(symbolName, position, mapOf())
                    else -> null
                }
            }
            .toList()
    }

    companion object
}
