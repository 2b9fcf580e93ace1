package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import java.nio.file.Path
import kotlin.io.path.name

/**
 * This class is for paths located within the workspace.
 * Determines whether a path is excluded for indexing based on various criteria.
 */
class ExcludedPathsValidator(
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    private val gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    private val additionalExcludedDirs: Set<String> = emptySet(),
    private val excludeSymbolicLinks: Boolean = true,
) {

    /**
     * These names are excluded only when the workspace does not use git.
     */
    private val excludedDirsWithoutGit = setOf("build", "out")
    private val alwaysExcludedDirs = setOf(".gradle", ".git")

    /**
     * Checks if a directory should be excluded from indexing.
     *
     * @param file The directory path to check.
     * @return true if the directory should be excluded, false otherwise.
     */
    private suspend fun isExcludedDir(file: Path): Boolean {
        // Matching uses only the last path segment and is case-sensitive. A directory named
        // "build" at any depth is excluded.
        if ((!gitLocalFilesProvider.usesGit && excludedDirsWithoutGit.contains(file.name)) ||
            alwaysExcludedDirs.contains(file.name) ||
            additionalExcludedDirs.contains(file.name)
        ) return true

        return embWorkspaceProvider.isExcluded(file)
    }

    /**
     * Checks if a file should be excluded from indexing.
     *
     * @param file The file path to check.
     * @return true if the file should be excluded, false otherwise.
     */
    private suspend fun isExcludedFile(file: Path): Boolean {
        // The large-file check is applied only to non-directories.
        if (gitLocalFilesProvider.isLarge(file)) return true

        return embWorkspaceProvider.isExcluded(file)
    }

    /**
     * Determines whether a path should be excluded from indexing based on various criteria.
     * Checks for directories in the exclusion list, large files, symbolic links (if configured),
     * and files explicitly excluded by the client.
     *
     * @param file The path to check
     * @return true if the path should be excluded, false otherwise
     */
    suspend fun isExcluded(file: Path): Boolean {
        // Runs before the directory check, so a linked directory is excluded without applying any
        // directory rules.
        if (excludeSymbolicLinks && gitLocalFilesProvider.isSymbolicLink(file)) {
            return true
        }

        // Anything that is not a directory, including a missing path, goes through the file rules.
        if (!fileSystemProvider.isDirectory(file)) return isExcludedFile(file)
        return isExcludedDir(file)
    }
}
