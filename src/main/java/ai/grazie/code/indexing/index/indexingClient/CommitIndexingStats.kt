/*
 * Holds the shared counters of a commit indexing run and renders them as a tab-indented report of
 * four lines.
 */
package ai.grazie.code.indexing.index.indexingClient

import java.util.concurrent.atomic.AtomicInteger

/**
 * AtomicInteger fields allow concurrent increments without locking; copy() copies references, so
 * copies share the same counters.
 */
data class CommitIndexingStats(
  val commitsTotal: AtomicInteger = AtomicInteger(0),
  val commitsIndexed: AtomicInteger = AtomicInteger(0),
  val commitsReused: AtomicInteger = AtomicInteger(0),
  val youTrackUnfurlsFound: AtomicInteger = AtomicInteger(0),
  val youTrackUnfurlsProcessed: AtomicInteger = AtomicInteger(0),
  val githubUnfurlsFound: AtomicInteger = AtomicInteger(0),
  val githubUnfurlsProcessed: AtomicInteger = AtomicInteger(0),
  val llmSummarized: AtomicInteger = AtomicInteger(0),
) {
    /**
     * Shows processed/found pairs; for example, 7 of 10 commits indexed with 2 reused prints
     * commits=7/10 (reused: 2).
     */
    override fun toString(): String = "\tcommits=$commitsIndexed/$commitsTotal (reused: $commitsReused)\n" +
            "\tyouTrackUnfurls=$youTrackUnfurlsProcessed/$youTrackUnfurlsFound\n" +
            "\tgithubUnfurls=$githubUnfurlsProcessed/$githubUnfurlsFound\n" +
            "\tllmSummarized=$llmSummarized"
}
