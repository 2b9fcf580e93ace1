package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.ssh.validation.SimpleValidationFailures
import com.jetbrains.toolbox.gateway.ssh.validation.SshValidationFailure
import com.jetbrains.toolbox.gateway.ssh.validation.UnknownSshValidationFailure
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.openssh.SshException
import com.jetbrains.toolbox.openssh.SshExecutableException
import java.util.concurrent.TimeUnit

/**
 * Represents an error in establishing a connection with the remote SSH host.
 */
sealed class ConnectionError : EnvironmentError() {

    /**
     * @returns if the local host doesn't have access to the network at all
     * @param cause if an exception provides additional details about this error
     */
    class HostUnreachable(override val cause: Throwable? = null) : ConnectionError() {
        /**
         * Where trl is given the English message, that same text serves as the translation key.
         */
        override val message: String = "Failed to initialize access to the remote host"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * @returns if the local host couldn't resolve the name of the SSH host
     * @param hostname the name of the remote host that cannot be resolved
     * @param reason additional details about this error
     */
    data class UnresolvedHostname(val hostname: String, val reason: String) : ConnectionError() {
        override val message: String = "Unresolved hostname"
        override val localized: LocalizableString = trl(message)
        /**
         * The first line interpolates both the hostname and the resolver's reason. The bullet
         * points list the usual local causes to check.
         */
        override val description: List<DescriptionTree>? = listOf(
            DescriptionTree.Text(trl("The hostname $hostname could not be resolved: $reason")),
            DescriptionTree.Text(trl("Check your connection to the remote host")),
            DescriptionTree.Bulletpoints(listOf(
                trl("Check your Internet connection"),
                trl("Connect to the required VPN"),
                trl("Check your proxy configuration")
            ))
        )
    }

    /**
     * @returns if a connection timeout occurred during access to the remote host
     */
    class ConnectionTimeout : ConnectionError() {
        override val message: String = "Connection timeout"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * @returns if the implementation explicitly refused to try to establish a connection with the remote host
     */
    class ConnectionRefused : ConnectionError() {
        override val message: String = "Connection refused"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * If all authentication methods to the remote host have failed
     */
    class AuthenticationError : ConnectionError() {
        override val message: String = "Failed to authenticate to remote host"
        override val localized: LocalizableString = trl(message)
        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("All authentication methods failed"))
        )
    }

    /**
     * If the user's private key has too wide permissions
     */
    class TooWidePermissions(val keyPath: String) : ConnectionError() {
        override val message: String = "The public key '$keyPath' is ignored: Permissions are too open"
        override val localized: LocalizableString = trl(message)


        /**
         * scriptFix runs during construction. This works because it reads only keyPath, a
         * constructor property that is already set. The generic text always comes before the
         * script blocks.
         */
        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("To fix this problem, set proper permissions to the key."))
        ) + scriptFix()

        private fun scriptFix(): List<DescriptionTree> {
            // On Windows only a PowerShell script is offered, with no FixAction. Other systems get
            // both the chmod script and a "Quick fix" action that runs it.
            return if (OS.isWindows()) {
                listOf(
                    DescriptionTree.Code(
                        """
          # Set Key File Variable:
            New-Variable -Name Key -Value "$keyPath"

          # Remove Inheritance:
            Icacls ${'$'}Key /c /t /Inheritance:d

          # Set Ownership to Owner:
            # Key's within ${'$'}env:UserProfile:
              Icacls ${'$'}Key /c /t /Grant ${"$"}{env:UserName}:F

            # Key's outside of ${'$'}env:UserProfile:
              TakeOwn /F ${'$'}Key
              Icacls ${'$'}Key /c /t /Grant:r ${"$"}{env:UserName}:F

          # Remove All Users, except for Owner:
            Icacls ${'$'}Key /c /t /Remove:g Administrator "Authenticated Users" BUILTIN\Administrators BUILTIN Everyone System Users

          # Verify:
            Icacls ${'$'}Key

          # Remove Variable:
            Remove-Variable -Name Key
          """.trimIndent()
                    )
                )
            } else {
                listOf(
                    DescriptionTree.Code(
                        """
            #!/bin/bash
            chmod 600 "$keyPath"
            """.trimIndent()
                    ),
                    DescriptionTree.Action(trl("Quick fix"), object : DescriptionTree.Action.ActionHandler {
                        // keyPath is passed as its own argument and no shell parses it, so spaces
                        // or quotes in the path need no escaping. 600 leaves read and write for
                        // the owner only. The call waits at most 5 seconds; the action counts as
                        // done when chmod finished in that time.
                        override fun execute() = ProcessBuilder()
                            .command(
                                "chmod",
                                "600",
                                keyPath
                            )
                            .start()
                            .waitFor(5, TimeUnit.SECONDS)
                    })
                )

            }

        }
    }


    /**
     * If the local machine doesn't have access to one of the resources.
     */
    data class InaccessibleFile(
        val type: String,
        val path: String,
        val reason: String
    ) : ConnectionError() {

        override val message: String = "Inaccessible $type file at $path"

        /**
         * The translation key keeps the {{type}} and {{path}} placeholders, so one key covers
         * every file. message interpolates the same values directly.
         */
        override val localized: LocalizableString = trl(
            "Inaccessible {{type}} file at {{path}}",
            "type" to type,
            "path" to path
        )
        /**
         * The reason from the failure is the only description line shown.
         */
        override val description: List<DescriptionTree> = listOf(DescriptionTree.Text(trl(reason)))

    }

    /**
     * @returns if an unknown validation error occurs during establishing a connection with the remote host
     * @param message custom error message
     */
    data class UnknownError(
        override val message: String,
        override val localized: LocalizableString = trl("Unknown error")
    ) : ConnectionError()

    /**
     * Indicates that more than one connection problem components where detected.
     */
    data class CompositeError(val errors: List<ConnectionError>) : ConnectionError() {
        override val message: String = "Encountered ${errors.size} errors during SSH connection"
        /**
         * The count is passed as a string because placeholder values here are strings. For 3
         * errors the text reads "Encountered 3 errors during SSH connection".
         */
        override val localized: LocalizableString =
            trl("Encountered {{count}} errors during SSH connection", "count" to errors.size.toString())
    }

    /**
     * If a host verification is enabled and the validation of the host failed
     * @param host The displayname of the host.
     */
    class HostKeyVerificationFailed(val host: String) : ConnectionError() {
        override val message: String = "Host key verification failed"
        override val localized: LocalizableString = trl(message)
        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("The verification of the host key has failed for host: $host")),
            DescriptionTree.Text(trl("The problem may indicate that:")),
            DescriptionTree.Bulletpoints(listOf(
                trl("Someone could be eavesdropping on you right now (man-in-the-middle attack)")
            )),
            DescriptionTree.Bulletpoints(listOf(
                trl("The identity of the host present at the provided address has changed.")
            )),
            DescriptionTree.Text(trl("If you are sure that the connection is safe, delete the conflicting entry in file: ~/.ssh/known_hosts"))
        )
    }

    /**
     * If the command executed on a remote access point failed to execute.
     */
    class NonZeroExitCode(val exitCode: Int?): ConnectionError() {
        /**
         * exitCode is nullable. A Kotlin string template prints a null value as "null", and the
         * text passed to trl includes the code.
         */
        override val message: String = "Command returned non-zero exit code: $exitCode"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * If ssh's IdentityAgent is another agent than the one of SSH_AUTH_SOCK, so the keys added there are not used.
     * @param message what ssh reported about the conflict
     */
    class SshAgentConflict(override val message: String) : ConnectionError() {
        override val localized: LocalizableString = trl(message)
    }

    companion object {
        /**
         * An ssh executable that is not an OpenSSH client is an inaccessible file; the other ssh failures keep their message.
         */
        fun fromSshException(exception: SshException): ConnectionError = when (exception) {
            is SshExecutableException -> InaccessibleFile("SSH executable", exception.path, exception.message.orEmpty())
            else -> UnknownError(exception.message.orEmpty(), trl(exception.message.orEmpty()))
        }

        /**
         * Converts provided validation failures into connection errors.
         * @param failures a list of validation failures that characterize errors
         * during the establishment of connection with the remote host.
         * @return the equivalent connection error.
         */
        fun fromSshValidationFailure(failures: List<SshValidationFailure>): ConnectionError {
            // map keeps the size and order of failures, so each failure becomes exactly one
            // ConnectionError in the same position.
            val connectionErrors = failures.map {
                when (it) {
                    is UnknownSshValidationFailure -> UnknownError("Unknown ssh validation failure", trl("Unknown ssh validation failure"))
                    is com.jetbrains.toolbox.gateway.ssh.validation.UnresolvedHostname -> UnresolvedHostname(it.hostname(), it.reason())
                    // These simple failures are matched by equality with the constants, while the
                    // others are matched by type and carry their own data.
                    SimpleValidationFailures.HOST_UNREACHABLE -> HostUnreachable()
                    SimpleValidationFailures.CONNECTION_TIMEOUT -> ConnectionTimeout()
                    SimpleValidationFailures.CONNECTION_REFUSED -> ConnectionRefused()
                    SimpleValidationFailures.WRONG_CREDENTIALS -> AuthenticationError()
                    is com.jetbrains.toolbox.gateway.ssh.validation.TooWidePermissions -> TooWidePermissions(it.key())
                    is com.jetbrains.toolbox.gateway.ssh.validation.InaccessibleFile -> InaccessibleFile(
                        it.fileType(),
                        it.path(),
                        it.reason()
                    )
                    is com.jetbrains.toolbox.gateway.ssh.validation.HostKeyVerificationFailed -> HostKeyVerificationFailed(it.host())
                    is com.jetbrains.toolbox.gateway.ssh.validation.NonZeroExitCode -> {
                        // The exit code is passed through unchanged and may be null.
                        NonZeroExitCode(it.exitCode())
                    }
                }
            }

            // A single failure is returned unwrapped. Any other count, including an empty list,
            // yields a CompositeError, so an empty input reports "Encountered 0 errors".
            return if (connectionErrors.size == 1)
                connectionErrors.first()
            else CompositeError(connectionErrors)

        }
    }
}
