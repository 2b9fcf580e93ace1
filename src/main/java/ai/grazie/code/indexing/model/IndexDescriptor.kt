package ai.grazie.code.indexing.model

import ai.grazie.code.indexing.model.cluster.ClusterType

/**
 * Which index a client works with: what it is built over, the embedding model and its vector size and
 * precision, the environment, the descriptor version and how files are clustered.
 */
data class IndexDescriptor(
    val scope: IndexScope,
    val embedModelId: String,
    val dimensions: Int,
    val precision: VectorPrecision,
    val env: IndexEnvironment,
    val version: Int,
    val clusterType: ClusterType,
) {
    /** The descriptor versions, oldest first; LATEST is the one new descriptors get. */
    enum class Versions(val version: Int) {
        INITIAL(1), FULL_PATH(2), SMART_CHUNKS(3), MISSING_FILES_FIX(4);

        companion object {
            val LATEST: Int = MISSING_FILES_FIX.version
        }
    }

    companion object {
        /** The descriptor under the names the default descriptors build it with. */
        operator fun invoke(
            indexScope: IndexScope,
            embeddingModelId: String,
            dictionaryDimensions: Int,
            precision: VectorPrecision,
            env: IndexEnvironment,
            version: Int,
            clusterType: ClusterType,
        ): IndexDescriptor = IndexDescriptor(indexScope, embeddingModelId, dictionaryDimensions, precision, env, version, clusterType)
    }
}
