/*
 * Answers repository questions by running git in the project directory and parsing its text
 * output: the top-level directory, and the branches whose history contains a revision.
 */
package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitMetaProvider
import java.nio.file.Path

object JVMGitMetaProvider : GitMetaProvider<Path> {
    override suspend fun getRepositoryRoot(project: Path): Path =
        Path.of(git("rev-parse", "--show-toplevel", repositoryRoot = project).trim())

    /** The branches that contain [remote] (a revision); with [justRemotes] only the remote-tracking ones. */
    override suspend fun getBranches(project: Path, remote: String, justRemotes: Boolean): Set<String> {
        // listOfNotNull drops the "-r" when justRemotes is false, so git lists local branches
        // only.
        val args = listOfNotNull("branch", "-r".takeIf { justRemotes }, "--format=%(refname:short)", "--contains", remote)
        return git(*args.toTypedArray(), repositoryRoot = project).lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }
}
