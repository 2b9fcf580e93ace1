/*
 * Decides whether a path is skipped. Directories are checked by name against a default set and a
 * caller-supplied set, then by the workspace provider. Files are excluded if the git provider
 * reports them large, otherwise by the workspace provider.
 */
package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import java.nio.file.Path
import kotlin.io.path.name

class ExcludedPathsValidator(
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    private val gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    private val additionalExcludedDirs: Set<String> = setOf(),
) {
    private val defaultExcludedDirs: Set<String> = setOf("build", ".gradle", "out", ".git")

    private suspend fun isExcludedDir(file: Path): Boolean {
        // Only the last path segment is compared, so a directory named build matches at any depth.
        if (defaultExcludedDirs.contains(file.name)) {
            return true
        }
        if (additionalExcludedDirs.contains(file.name)) {
            return true
        }
        return embWorkspaceProvider.isExcluded(file)
    }

    private suspend fun isExcludedFile(file: Path): Boolean {
        if (gitLocalFilesProvider.isLarge(file)) {
            return true
        }
        return embWorkspaceProvider.isExcluded(file)
    }

    suspend fun isExcluded(file: Path): Boolean {
        // Name-based rules apply only to directories; a file named build is judged by size and
        // workspace alone.
        if (fileSystemProvider.isDirectory(file)) {
            return isExcludedDir(file)
        }
        return isExcludedFile(file)
    }
}
