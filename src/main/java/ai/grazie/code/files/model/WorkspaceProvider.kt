package ai.grazie.code.files.model

import kotlinx.coroutines.flow.Flow

/**
 * The folders of a workspace, and which paths in them are left out.
 */
interface WorkspaceProvider<Path> {
  suspend fun workspaceRoots(): Flow<Path>

  suspend fun isExcluded(path: Path): Boolean
}
