/*
 * Declares the two suspend operations that turn project files into index data. One is a full pass
 * over a base path for one extended snapshot. The other is an update that goes from an old
 * extended snapshot to a new snapshot. Both receive workspace and local Git file providers typed
 * by the same Path parameter.
 */
package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider

/**
 * Interface for producing index data from file system
 * */
interface FileIndexer<Path> {
    suspend fun indexProjectFiles(
        snapshot: SnapshotExtended,
        basePath: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>
    )

    suspend fun updateProjectIndex(
        newSnapshot: Snapshot,
        oldSnapshot: SnapshotExtended,
        basePath: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>,
        changedFiles: Set<EmbNormalizedRelativePath<Path>>?,
        newClusters: Map<String, FileClusterDTO>?,
    )
}
