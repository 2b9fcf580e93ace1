package com.jetbrains.toolbox

/**
 * Describes an error that occurred.
 *
 * @property message error message.
 * @property retryable whether retrying the operation may succeed.
 * @property code error code, if applicable.
 * @property cause details on the cause of the error.
 */
data class FailureDetails (
 val message: kotlin.String, 
 private val retryable: kotlin.Boolean = false, 
 private val code: kotlin.String? = null, 
 private val cause: kotlin.String? = null): ProxyResult() {
    
}
