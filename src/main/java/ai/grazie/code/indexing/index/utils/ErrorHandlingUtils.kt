package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Utility class for handling errors in indexing operations.
 */
object ErrorHandlingUtils {

    private val logger = KotlinLogging.logger {}

    /**
     * Executes a suspendable block of code with server error handling.
     * Catches any HTTPStatusException thrown during server requests, logs the error, reports it to the event listener,
     * and throws an IndexingServerException. Any other exceptions propagate without changes.
     *
     * @param T The type of the result returned by the block.
     * @param eventListener Optional event listener to report errors to
     * @param message The error message describing what operation failed
     * @param block The suspendable block of code to execute
     * @return The result of the block execution
     */
    suspend fun <T> executeWithServerErrorHandling(eventListener: IndexingEventListener?, message: String, block: suspend () -> T): T {
        try {
            // Only HTTPStatusException is translated. Every other exception, including coroutine
            // cancellation, propagates unchanged.
            return block()
        } catch (ex: HTTPStatusException) {
            val result = IndexingServerException(message, cause = ex)
            val errorMessage = "Failed server request $message: ${ex.message}"
            logger.error {
                errorMessage
            }
            // The listener gets a separate exception carrying the prefixed message, while the
            // thrown one keeps the plain message. Both use the HTTP error as cause. If onError
            // throws, that exception propagates instead of result.
            eventListener?.onError(IndexingServerException(errorMessage, cause = ex))
            throw result
        }
    }
}
