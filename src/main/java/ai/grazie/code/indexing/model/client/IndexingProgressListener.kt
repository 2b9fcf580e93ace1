package ai.grazie.code.indexing.model.client

/**
 * Client-facing API to listen to the indexing events.
 */
public interface IndexingProgressListener : IndexingEventListener {
    public fun onProgressUpdate(progress: Int)

    public fun onIndexingFinished(size: Int)

    /**
     * Does nothing by default, so implementers need not handle cancellation.
     */
    public fun onCancelled(e: Throwable) {}
}
