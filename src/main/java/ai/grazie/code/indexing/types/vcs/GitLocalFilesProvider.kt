/*
 * Declares suspend operations, generic over the path type, to list files and directories, read
 * file contents and check file size, plus a git flag.
 */
package ai.grazie.code.indexing.types.vcs

import java.io.InputStream

interface GitLocalFilesProvider<Path> {
    /**
     * Whether this GitLocalFilesProvider is created with git repository.
     */
    val usesGit: Boolean
    suspend fun getFilesInDir(path: Path): Set<Path>?
    suspend fun getDirsInDir(path: Path): Set<Path>?
    suspend fun getCharsByPath(path: Path): CharSequence?
    suspend fun getFileInputStream(path: Path): InputStream?

    suspend fun isLarge(path: Path): Boolean
}
