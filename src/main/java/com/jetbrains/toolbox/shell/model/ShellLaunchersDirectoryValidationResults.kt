/*
 * Models the outcome of checking a shell scripts directory: either Valid or one of four Error
 * singletons. Each error carries a short and a verbose localized message. Callers can match
 * exhaustively on the sealed hierarchy and read isBlocking to separate blocking errors from
 * NotInPath.
 */
package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl

sealed class ShellLaunchersDirectoryValidationResults {
    object Valid : ShellLaunchersDirectoryValidationResults()

    /**
     * isBlocking defaults to true, so any subclass that omits it counts as blocking.
     */
    sealed class Error(
        val message: LocalizableString,
        val verboseMessage: LocalizableString,
        val isBlocking: Boolean = true,
    ) : ShellLaunchersDirectoryValidationResults()

    object NotExists : Error(
        message = trl("The specified directory does not exist"),
        verboseMessage = trl("The specified shell scripts location does not exist"),
    )

    object NotDirectory : Error(
        message = trl("The specified path is not a directory"),
        verboseMessage = trl("The specified shell scripts location is not a directory"),
    )

    object NotWritable : Error(
        message = trl("The specified directory is not writable"),
        verboseMessage = trl("The specified shell scripts location is not writable"),
    )

    /**
     * Sets isBlocking to false. It is the only error here that does, since the other three keep
     * the default true.
     */
    object NotInPath : Error(
        message = trl("Cannot find the specified directory in the system PATH"),
        verboseMessage = trl("Cannot find the specified shell scripts location in the system PATH"),
        isBlocking = false,
    )
}
