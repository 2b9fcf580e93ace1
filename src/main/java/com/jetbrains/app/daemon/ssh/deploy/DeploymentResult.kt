package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshProcess

/**
 * Result of deploy operation.
 */
sealed interface DeploymentResult<out R> {

    /**
     * Represents a failed deploy
     */
    sealed interface Failed : DeploymentResult<Nothing> {

        /**
         * Carries no data. Failed extends DeploymentResult<Nothing>, so any failure fits a
         * DeploymentResult of any result type.
         */
        class PowershellCoreNotSupported : Failed

        /**
         * Upload failed with the given cause
         */
        class Upload(private val cause: Throwable) : Failed

        /**
         * Process finished with exit code
         */
        class ProcessFailed(val sshErrors: List<SshError>, val exitCode: Int?, private val scriptError: String?) : Failed
    }

    /**
     * Represents success of deploy
     */
    class Connected<R>(val process: SshProcess, val result: R): DeploymentResult<R>
}
