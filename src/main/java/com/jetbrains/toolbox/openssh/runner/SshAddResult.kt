/*
 * Outcome of an ssh-add attempt: success, failure, or cancellation by the user.
 */
package com.jetbrains.toolbox.openssh.runner

sealed interface SshAddResult {
    data object Success : SshAddResult
    /**
     * exitCode is private, so callers can read only errorMessage, yet it still takes part in
     * equals, hashCode and toString.
     */
    data class Failure(private val exitCode: Int, val errorMessage: String) : SshAddResult
    data object CancelledByUser : SshAddResult
}
