/*
 * Turns a file into indexable entities by handing it to the first configured provider that accepts
 * its path, asking either for code-structure chunks or for class, method and property symbol
 * names.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.splitter.FileSplitterId
import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.types.NamedFile
import java.nio.file.Path

class RaptorFileParser(
    private val codeElementProviders: List<IndexableElementProvider<Path>>,
) {
    suspend fun extractCodeChunks(file: NamedFile<Path>, basePath: Path): List<IndexableEntity> =
        extractIndexableElements(file) { provider, path ->
            provider.extractCodeChunks(FileSplitterId.CODE_STRUCTURE, path, basePath)
        }

    suspend fun extractSymbols(file: NamedFile<Path>, basePath: Path): List<IndexableEntity> =
        extractIndexableElements(file) { provider, path ->
            provider.extractSymbolNames(path, basePath, setOf(IndexItemType.CLASSES, IndexItemType.METHODS, IndexItemType.PROPERTIES))
        }

    private suspend fun extractIndexableElements(
        file: NamedFile<Path>,
        extractFunction: suspend (IndexableElementProvider<Path>, Path) -> List<IndexableEntity>?,
    ): List<IndexableEntity> {
        // List order decides which provider wins when several accept the same path; if none
        // accepts it, the file yields an empty list.
        val provider = codeElementProviders.firstOrNull { it.isApplicable(file.path) } ?: return emptyList()
        // A null result from the provider also becomes an empty list, so callers never receive
        // null.
        return extractFunction(provider, file.path) ?: emptyList()
    }
}
