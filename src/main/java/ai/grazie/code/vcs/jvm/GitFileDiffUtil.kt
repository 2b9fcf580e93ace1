package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitFilesChangeSet
import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path

/** A change set of plain sets. */
internal class JVMGitFilesChangeSet(
    override val added: Set<GitRelativePath<Path>>,
    override val removed: Set<GitRelativePath<Path>>,
    override val modified: Set<GitRelativePath<Path>>,
) : GitFilesChangeSet<Path>

object GitFileDiffUtil {
    /**
     * Reads the files of a `git diff` text: new files are added, deleted files removed, a rename removes the old path and
     * adds the new one, every other file is modified.
     */
    fun toFilesChangeSet(diff: String): GitFilesChangeSet<Path> {
        val added = mutableSetOf<GitRelativePath<Path>>()
        val removed = mutableSetOf<GitRelativePath<Path>>()
        val modified = mutableSetOf<GitRelativePath<Path>>()
        for (block in diff.split(Regex("^diff --git ", RegexOption.MULTILINE)).drop(1)) {
            val lines = block.lines()
            val (oldPath, newPath) = Regex("^a/(.*) b/(.*)$").find(lines.first())?.destructured ?: continue
            fun header(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
            when {
                header("new file mode") != null -> added += JVMGitRelativePath(newPath)
                header("deleted file mode") != null -> removed += JVMGitRelativePath(oldPath)
                header("rename from ") != null -> {
                    removed += JVMGitRelativePath(header("rename from ")!!)
                    added += JVMGitRelativePath(header("rename to ") ?: newPath)
                }
                else -> modified += JVMGitRelativePath(newPath)
            }
        }
        return JVMGitFilesChangeSet(added, removed, modified)
    }
}
