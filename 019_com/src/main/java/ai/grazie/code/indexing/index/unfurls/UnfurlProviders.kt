package ai.grazie.code.indexing.index.unfurls

import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.index.indexingClient.CommitIndexingStats
import ai.grazie.code.indexing.index.indexingClient.UnfurlConfiguration
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

/**
 * Provides commit message processing for all configured unfurl providers.
 *
 * This class manages multiple unfurl providers and applies them sequentially
 * to augment commit messages with additional context.
 */
public class UnfurlProviders(
    private val config: UnfurlConfiguration
) {

    /**
     * Must stay above providers: property initializers run in declaration order, and
     * buildProviders logs, so moving this below would leave it unset.
     */
    private val logger: MPPLogger = LoggerFactory.create("UnfurlProviders")
    private val providers: List<UnfurlCommitProvider> = buildProviders()

    /**
     * Builds the list of configured unfurl providers.
     */
    private fun buildProviders(): List<UnfurlCommitProvider> {
        val providers = mutableListOf<UnfurlCommitProvider>()
        // Add order is the order providers run in: YouTrack rewrites the message before GitHub
        // sees it.
        config.youTrack?.let { youTrackCfg ->
            logger.info { "Enabling YouTrack unfurl provider for host: ${youTrackCfg.host}" }
            providers.add(YouTrackUnfurlCommitProvider(youTrackCfg.token, youTrackCfg.host))
        }

        config.github?.let { githubCfg ->
            logger.info { "Enabling GitHub unfurl provider" }
            providers.add(GitHubUnfurlCommitProvider(githubCfg.token))
        }

        logger.info { "Initialized ${providers.size} ${providers.joinToString { it::class.simpleName.toString() }} unfurl providers" }
        return providers
    }

    /**
     * Applies all configured unfurl providers to the commit message sequentially.
     */
    public suspend fun unfurlCommitMessage(commit: EmbGitCommit, repo: String, stats: CommitIndexingStats): EmbGitCommit {
        // With no providers, the same instance is returned unchanged.
        if (providers.isEmpty()) return commit

        var processedCommit = commit

        for (provider in providers) {
            // A failing provider is skipped: processedCommit keeps the previous result and the
            // remaining providers still run.
            try {
                processedCommit = provider.unfurlCommitMessage(processedCommit, repo, stats)
            } catch (e: Exception) {
                logger.warning { "Failed to unfurl commit ${commit.hash} with ${provider::class.simpleName}: ${e.message}" }
            }
        }

        return processedCommit
    }

    public companion object {
        /**
         * Create unfurl providers from configuration.
         */
        public fun create(config: UnfurlConfiguration?): UnfurlProviders = UnfurlProviders(config ?: UnfurlConfiguration())
    }
}
