package ai.grazie.code.indexing.model.client

/** Hears the warnings and errors of an indexing run. */
interface IndexingEventListener {
    fun onWarning(warning: Throwable)

    fun onError(error: Throwable)
}
