/*
 * Declares the exceptions an indexing run raises, split by source: cancellation (with an optional
 * reason), process, server and git failures. Every type except cancellation can wrap a cause.
 */
package ai.grazie.code.indexing.model.exceptions

/** Why indexing was cancelled. */
enum class IndexingCancelledReason { REPO_TOO_BIG }

class IndexingCancelledException(message: String, val reason: IndexingCancelledReason? = null) : Exception(message)

class IndexingProcessException(message: String, cause: Throwable? = null) : Exception(message, cause)

class IndexingServerException(message: String, cause: Throwable? = null) : Exception(message, cause)

class IndexingGitException(message: String, cause: Throwable? = null) : Exception(message, cause)
