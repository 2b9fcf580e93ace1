package ai.grazie.code.indexing.vcs.log

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.vcs.jvm.git
import java.nio.file.Path

/** Git providers on java.nio paths that run the git command line. */
interface EmbGitCommandBasedProviders : EmbGitProviders<Path> {
    override suspend fun getRemoteUrl(repositoryRoot: Path, remoteName: String): String? =
        git("remote", "get-url", remoteName, repositoryRoot = repositoryRoot).trim()
}
