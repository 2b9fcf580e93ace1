package ai.grazie.code.indexing.index.utils

import ai.grazie.code.indexing.model.client.IndexingEventListener
import ai.grazie.code.indexing.model.exceptions.IndexingServerException
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create

/**
 * Utility functions for error handling in indexing operations.
 */
internal object ErrorHandlingUtils {
    /**
     * Wraps server request calls to convert HTTPStatusException into IndexingServerException
     * and notify eventListener about server errors.
     * 
     * @param eventListener The listener to notify about errors
     * @param message The error message to include
     * @param block The suspending function to execute
     * @throws IndexingServerException when HTTPStatusException is caught
     */
    public suspend fun <T> executeWithServerErrorHandling(
        eventListener: IndexingEventListener?,
        message: String,
        block: suspend () -> T
    ): T {
        return try {
            // Only HTTPStatusException is converted; any other exception passes through unchanged.
            block()
        } catch (e: HTTPStatusException) {
            val serverException = IndexingServerException(message, e)
            val errorMessage = "Failed server request $message: ${e.message}"
            logger.error { errorMessage }
            // The listener gets a separate exception with the longer message, while the caller
            // gets the short one; both wrap the same cause. If onError throws, that exception
            // escapes instead of serverException.
            eventListener?.onError(
                IndexingServerException(errorMessage, e)
            )
            throw serverException
        }
    }
    
    private val logger: MPPLogger = LoggerFactory.create(this::class)
}
