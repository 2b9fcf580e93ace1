package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.code.vcs.model.GitFilesChangeSet
import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.Path

object JVMGitDiffProvider : GitDiffProvider<Path, String> {
    /** The diff between two revisions; a range of one commit to itself is that commit's own change. */
    override suspend fun diff(project: Path, revisions: Pair<String, String>, paths: List<String>, ignoreWhitespace: Boolean): String {
        val range = if (revisions.first == revisions.second) arrayOf("show", "--format=", revisions.first) else arrayOf("diff", revisions.first, revisions.second)
        return git(*range, *whitespace(ignoreWhitespace), "--", *paths.toTypedArray(), repositoryRoot = project)
    }

    override suspend fun diff(project: Path, paths: List<String>, staged: Boolean, ignoreWhitespace: Boolean): String {
        val cached = if (staged) arrayOf("--cached") else emptyArray()
        return git("diff", *cached, *whitespace(ignoreWhitespace), "--", *paths.toTypedArray(), repositoryRoot = project)
    }

    /** The file as [revision] holds it; when [mixed] is false a file the revision lacks reads as empty text. */
    override suspend fun getContentsAtRevision(project: Path, revision: String, path: GitRelativePath<Path>, mixed: Boolean): String =
        runCatching { git("show", "$revision:${path.path}", repositoryRoot = project) }.getOrElse { if (mixed) throw it else "" }

    override suspend fun getUntracked(project: Path, withIgnored: Boolean): Set<GitRelativePath<Path>> {
        val standard = if (withIgnored) emptyArray() else arrayOf("--exclude-standard")
        return git("ls-files", "--others", *standard, "-z", repositoryRoot = project)
            .split('\u0000').filter { it.isNotEmpty() }.map { JVMGitRelativePath(it) }.toSet()
    }

    /** The working tree's changes against HEAD (staged or not); untracked files count as added. */
    override suspend fun localChanges(project: Path): GitFilesChangeSet<Path> {
        val changes = GitFileDiffUtil.toFilesChangeSet(git("diff", "HEAD", "--", repositoryRoot = project))
        return JVMGitFilesChangeSet(changes.added + getUntracked(project, false), changes.removed, changes.modified)
    }

    private fun whitespace(ignore: Boolean) = if (ignore) arrayOf("--ignore-all-space") else emptyArray()
}
