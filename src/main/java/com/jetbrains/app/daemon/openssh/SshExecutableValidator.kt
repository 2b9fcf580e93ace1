/*
 * Validates an executable path, returning either its client type and version string, or a single
 * problem.
 */
package com.jetbrains.app.daemon.openssh

internal interface SshExecutableValidator {

    fun validate(executable: String): Result

    sealed interface Result {
        data class Success(val clientType: SshExecutableType, val version: String) : Result
        data class Failure(val problem: SshExecutableProblem) : Result
    }
}
