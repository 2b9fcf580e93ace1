/*
 * Builds file clusters for a project directory and turns them into a SnapshotDiff, either from a
 * set of paths already known to have changed or by comparing freshly built clusters against
 * previously stored ones. Each of the three building methods creates its own
 * FileClusterBuilderImpl with the same settings: additional files enabled, plus the inherited file
 * system provider, indexing stats and optimization mode. As a result, no builder outlives a call.
 * Only the inherited indexingStats object is shared across calls. getFilesForCluster is the
 * reverse step, mapping a cluster's stored relative paths back to files that exist on disk.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.FileClusterBuilderImpl
import ai.grazie.code.indexing.index.cluster.diff.FileClusterDiffBuilder
import ai.grazie.code.indexing.index.cluster.diff.SnapshotDiff
import ai.grazie.code.indexing.index.progess.SnapshotSizeStats
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.types.JVMNamedFile
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.cluster.ClusteringMediator
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.FileUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import java.nio.file.Files
import java.nio.file.Path

open class ClusterFileIndexerImpl(
    indexDescriptor: IndexDescriptor,
    clusteringMediator: ClusteringMediator,
    indexerParameters: IndexerParameters,
    processChunk: suspend (FileCluster, List<IndexableEntity>) -> Unit,
) : ClusterFileIndexer(
    indexDescriptor,
    clusteringMediator,
    indexerParameters,
    processChunk,
) {

    /**
     * Git-driven diff: the already known changed paths are handed to the builder as
     * existingDiffPaths, and the diff is derived from the tree's root nodes alone, so no stored
     * clusters are consulted.
     */
    override suspend fun buildClusterDiffWithGit(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>
    ): SnapshotDiff {

        val clusterBuilder = FileClusterBuilderImpl(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            rootDir = projectDir,
            fileSystemProvider = fileSystemProvider,
            embWorkspaceProvider = embWorkspaceProvider,
            clusterSize = clusterSize,
            fileIndexingStats = indexingStats,
            isIndexAdditionalFiles = true,
            gitLocalFilesProvider = gitLocalFilesProvider,
            snapshotSizeStats = snapshotSizeStats,
            optimizationMode = optimizationMode,
            existingDiffPaths = relativeDiffPaths,
        )
        val rootNodes = clusterBuilder.buildClusterTree()
        // A new FileClusterDiffBuilder is created per call, so nothing carries over between diffs.
        return FileClusterDiffBuilder().buildClusterDiffFromGitDiff(rootNodes)
    }

    /**
     * Fallback without a path set: the diff comes from comparing the freshly built clusters with
     * existingClusters, keyed by string.
     */
    override suspend fun buildClusterDiffWithoutGit(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats,
        existingClusters: Map<String, FileClusterDTO>
    ): SnapshotDiff {

        val clusterBuilder = FileClusterBuilderImpl(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            rootDir = projectDir,
            fileSystemProvider = fileSystemProvider,
            embWorkspaceProvider = embWorkspaceProvider,
            clusterSize = clusterSize,
            fileIndexingStats = indexingStats,
            isIndexAdditionalFiles = true,
            gitLocalFilesProvider = gitLocalFilesProvider,
            snapshotSizeStats = snapshotSizeStats,
            optimizationMode = optimizationMode,
        )

        val clusterFlow = clusterBuilder.buildClusterNodes()
        // toList suspends until the flow completes, so every cluster of the project is held in
        // memory before the diff starts.
        val fileClusters = clusterFlow.toList()

        // Root nodes are derived from the collected list, so they cover exactly the clusters
        // produced by this run.
        val rootNodes = clusterBuilder.getRootNodes(fileClusters)

        // Converting to a set removes equal clusters before they are compared with
        // existingClusters.
        return FileClusterDiffBuilder().buildClusterDiffFromClusters(fileClusters.toSet(), rootNodes, existingClusters);
    }

    /**
     * Unlike the diff methods, the builder's flow is returned without collecting it, leaving
     * consumption to the caller.
     */
    override suspend fun buildClusters(
        projectDir: Path,
        snapshot: Snapshot,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        clusterSize: Int,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        snapshotSizeStats: SnapshotSizeStats
    ): Flow<FileCluster> {
        val clusterBuilder = FileClusterBuilderImpl(
            indexDescriptor = indexDescriptor,
            snapshot = snapshot,
            rootDir = projectDir,
            fileSystemProvider = fileSystemProvider,
            embWorkspaceProvider = embWorkspaceProvider,
            clusterSize = clusterSize,
            fileIndexingStats = indexingStats,
            isIndexAdditionalFiles = true,
            gitLocalFilesProvider = gitLocalFilesProvider,
            snapshotSizeStats = snapshotSizeStats,
            optimizationMode = optimizationMode,
        )
        return clusterBuilder.buildClusters()
    }

    /**
     * Each stored path is converted with FileUtils.toSystemSpecificPath and resolved against
     * basePath. Paths whose file no longer exists are dropped, so the result can be shorter than
     * the cluster's path list, or empty. For example, with basePath /repo, a path "src/A.kt"
     * becomes /repo/src/A.kt and is kept only if that file exists.
     */
    override fun getFilesForCluster(basePath: Path, cluster: FileCluster): List<NamedFile<Path>> {
        return cluster.paths.paths.mapNotNull {
            val absPath = basePath.resolve(FileUtils.toSystemSpecificPath(it))
            if (Files.exists(absPath)) JVMNamedFile(absPath) else null
        }
    }
}
