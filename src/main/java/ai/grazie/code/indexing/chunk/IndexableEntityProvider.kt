package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.index.IndexableEntity

/**
 * Base interface for creating an indexable entity, namely a code chunk or symbol name
 */
interface IndexableEntityProvider<EntityT : IndexableEntity, PathT> {
    /**
     * Index scope of the extracted entities; the chunk and symbol-name base classes fix it to
     * CODE_BLOCKS and SYMBOL_NAMES respectively.
     */
    val indexId: IndexScope

    /**
     * @param path File path
     * @return Whether you need to split the file [path] into code fragments
     */
    suspend fun isApplicable(path: PathT): Boolean

    /**
     * @param basePath Common prefix of the path [filePath]
     * @param filePath Path to the file
     * @return List of the entity that is extracted from the file [filePath]
     */
    suspend fun extractEntities(
        basePath: PathT,
        filePath: PathT
    ): List<EntityT>
}
