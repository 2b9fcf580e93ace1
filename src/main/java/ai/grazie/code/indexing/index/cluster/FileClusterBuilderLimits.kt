/*
 * Holds a fixed cap of 20,000 clusters for user mode.
 */
package ai.grazie.code.indexing.index.cluster

object FileClusterBuilderLimits {
    val maxClustersUserMode: Int = 20_000
}
