/*
 * Builds per-service settings from optional tokens; a null token leaves that config null.
 */
package ai.grazie.code.indexing.index.indexingClient

/**
 * Configuration for unfurling YouTrack and GitHub links.
 */
public class UnfurlConfiguration(youtrackToken: String? = null, githubToken: String? = null) {
    public val youTrack: YouTrackConfig? = youtrackToken?.let { YouTrackConfig(it) }
    /**
     * Only built from a non-null token, even though this config's token itself is nullable.
     */
    public val github: GitHubConfig? = githubToken?.let { GitHubConfig(it) }

    public data class YouTrackConfig(
        public val token: String,
        public val host: String = "https://youtrack.example",
    )

    public data class GitHubConfig(
        public val token: String? = null,
    )
}
