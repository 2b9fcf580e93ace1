/*
 * Appends details of the YouTrack issues cited in a commit subject to that subject.
 * unfurlCommitMessage extracts distinct keys, calls fetchIssue for each, drops failed fetches and
 * rebuilds the subject from the remaining issues in the order their keys first appear. The shared
 * CommitIndexingStats counters are increased by the number of distinct keys and then by the number
 * of issues fetched. If no key or no issue is found, the commit is returned unchanged.
 */
package ai.grazie.code.indexing.index.unfurls

import ai.grazie.client.common.model.RequestOptions
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.index.indexingClient.CommitIndexingStats
import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * [UnfurlCommitProvider] that enriches commit messages with data from linked YouTrack issues.
 *
 * For each unique `PROJECT-NUMBER` reference found in the commit message,
 * the provider fetches the issue summary and first ~300 characters of its description
 * from the YouTrack REST API, then appends each enriched block to the commit message.
 */
class YouTrackUnfurlCommitProvider(
    private val youTrackToken: String,
    private val youTrackHost: String,
) : UnfurlCommitProvider {
    private val logger = LoggerFactory.create("YouTrackUnfurlCommitProvider")
    /**
     * There must be at least two characters before the hyphen, so "ABC-12" and "A1-7" match but
     * "A-1" does not, and "xABC-12" does not match because it has no word boundary before the A.
     */
    private val issueKeyRegex = Regex("""\b([A-Z][A-Z0-9_]+-\d+)\b""")
    private val httpClient = GrazieKtorHTTPClient.Client.default
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun unfurlCommitMessage(
        commit: EmbGitCommit,
        repo: String,
        stats: CommitIndexingStats
    ): EmbGitCommit = withContext(Dispatchers.IO) {
        val commitMessage = commit.meta.subject
        val keys = issueKeyRegex.findAll(commitMessage)
            .map { it.groupValues[1] }
            .toSet()

        if (keys.isEmpty()) return@withContext commit

        stats.youTrackUnfurlsFound.addAndGet(keys.size)

        // A key whose fetch throws or returns null is left out.
        val issues = keys.mapNotNull { key ->
            runCatching { fetchIssue(key) }
                .onFailure { logger.info { "Failed to fetch issue $key from YouTrack: ${it.message}" } }
                .getOrNull()
        }

        if (issues.isEmpty()) return@withContext commit

        stats.youTrackUnfurlsProcessed.addAndGet(issues.size)

        // Trailing whitespace is trimmed so the first ": summary" follows the subject text
        // directly.
        val builder = StringBuilder(commitMessage.trimEnd())
        for (issue in issues) {
            val summary = issue.summary
            if (!summary.isNullOrBlank()) {
                builder.append(": ")
                builder.append(summary.trim())
            }

            val rawDesc = issue.description?.trim().orEmpty()
            if (rawDesc.isNotEmpty()) {
                val max = 300
                // For example, a 450-character description becomes its first 300 characters
                // followed by "…".
                val preview = if (rawDesc.length > max) rawDesc.take(max) + "…" else rawDesc
                builder.append("\n  ")
                // Every description line is indented two spaces, so the whole preview sits nested
                // under its summary.
                builder.append(preview.replace("\n", "\n  "))
            }
        }

        commit.copy(meta = commit.meta.copy(subject = builder.toString()))
    }

    private suspend fun fetchIssue(idReadable: String): YouTrackIssue? {
        val fields = "idReadable,summary,description"
        val url = "$youTrackHost/api/issues/$idReadable?fields=$fields"
        val options = RequestOptions(headers = HeaderCollection().apply {
            add("Accept", "application/json")
            add("Authorization", "Bearer $youTrackToken")
        })
        // Any failure, including decoding an empty body, is logged and turned into null.
        return runCatching {
            httpClient.withHttpBackoff(logger) {
                val response = get(url, options)
                val body = response.content ?: ""
                json.decodeFromString(YouTrackIssue.serializer(), body)
            }
        }.onFailure { e ->
            logger.info { "Failed to fetch YouTrack issue $idReadable: ${e.message}" }
        }.getOrNull()
    }
}
