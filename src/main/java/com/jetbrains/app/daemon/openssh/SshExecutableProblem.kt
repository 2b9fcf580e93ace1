/*
 * Sealed set of reasons an SSH executable check can fail, some carrying an exit code or message.
 */
package com.jetbrains.app.daemon.openssh

internal sealed interface SshExecutableProblem {
    data object FileNotFound : SshExecutableProblem
    data class FailureExitCode(val code: Int) : SshExecutableProblem
    data object UnexpectedOutput : SshExecutableProblem
    data class Generic(val message: String?) : SshExecutableProblem
}
