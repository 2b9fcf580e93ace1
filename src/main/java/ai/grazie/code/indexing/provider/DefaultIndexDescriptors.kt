/*
 * Builds the default index descriptor for a scope: Qwen3Medium embeddings at its full dimension
 * count, bit precision, stable environment, latest version and directory-level clustering.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.code.indexing.model.cluster.ClusterType

/**
 * Dimensions follow the model entry, so editing Qwen3Medium changes every descriptor built here.
 */
fun createQwenIndexDescriptor(indexScope: IndexScope) = IndexDescriptor(
    indexScope = indexScope,
    embeddingModelId = EmbeddingModel.Qwen3Medium.id,
    dictionaryDimensions = EmbeddingModel.Qwen3Medium.maxDimensions,
    precision = VectorPrecision.Bit,
    env = IndexEnvironment.Stable,
    version = IndexDescriptor.Versions.LATEST,
    clusterType = ClusterType.DirLevelBased,
)
