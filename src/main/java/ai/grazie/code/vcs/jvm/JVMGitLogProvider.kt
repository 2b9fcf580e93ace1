package ai.grazie.code.vcs.jvm

import ai.grazie.code.vcs.model.GitCommit
import ai.grazie.code.vcs.model.GitCommitMeta
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.code.vcs.model.GitUser
import java.nio.file.Path
import kotlinx.datetime.Instant

/** Reads commits with `git log`: one record per commit, its fields split by unit separators. */
object JVMGitLogProvider : GitLogProvider<Path> {
    private const val FORMAT = "--format=%H%x1f%an%x1f%ae%x1f%at%x1f%s%x1f%b%x1e"

    /** The commits of `first..second`; when [mixed] is false a failing git gives no commits instead of an error. */
    override suspend fun log(revisions: Pair<String, String>, project: Path, mixed: Boolean): List<GitCommit> {
        val output = runCatching { git("log", FORMAT, "${revisions.first}..${revisions.second}", "--", repositoryRoot = project) }
            .getOrElse { if (mixed) throw it else return emptyList() }
        return parseCommits(output)
    }

    override suspend fun headCommit(project: Path): GitCommit =
        parseCommits(git("log", "-1", FORMAT, "HEAD", "--", repositoryRoot = project)).single()

    private fun parseCommits(output: String): List<GitCommit> =
        output.split('\u001e').map { it.trimStart('\n') }.filter { it.isNotBlank() }.map { record ->
            val (hash, name, email, time, subject, body) = record.split('\u001f', limit = 6)
            GitCommit(hash, GitCommitMeta(subject, body.trimEnd(), GitUser(name, email), Instant.fromEpochSeconds(time.toLong())))
        }

    private operator fun <T> List<T>.component6(): T = this[5]
}
