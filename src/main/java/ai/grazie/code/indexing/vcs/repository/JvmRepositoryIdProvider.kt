package ai.grazie.code.indexing.vcs.repository

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.vcs.log.GitLogUtils
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.nio.file.Path

/** The repository's remote URL (upstream, else origin); a project without one is named by its folder. */
class JvmRepositoryIdProvider(private val projectDir: Path, private val gitProviders: EmbGitProviders<Path>) : RepositoryIdProvider {
    override suspend fun repositoryId(): String =
        GitLogUtils.getGitRemoteUrl(projectDir, gitProviders)?.trim() ?: projectDir.toRealPath().fileName.toString()

    companion object {
        val logger = LoggerFactory.create(JvmRepositoryIdProvider::class)
    }
}
