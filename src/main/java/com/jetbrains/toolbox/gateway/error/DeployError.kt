/*
 * Lists the failures that can happen while putting the Toolbox Agent on a remote host and starting
 * it. Each case gives a plain English message and a translatable localized text built with trl.
 * Some cases also carry a cause, a more detailed text, or a callback that ends a running instance.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlin.time.Duration

/**
 * Because the class is sealed, every subclass is declared here, so a when over DeployError can
 * cover all cases without an else branch.
 */
sealed class DeployError : EnvironmentError() {
    class UploadError : DeployError() {
        override val message = "Can't upload Toolbox Agent"
        override val localized = trl("Can't upload Toolbox Agent")
    }

    /**
     * Callers may pass a more specific detailed text. Without one, it defaults to a generic
     * download failure.
     */
    class DownloadError(override val detailed: LocalizableString = trl("Can't download Toolbox Agent")) :
        DeployError() {
        override val message = "Failed to download Toolbox Agent on the remote host"
        /**
         * The localized text comes from the same string as message, so the two wordings always
         * match.
         */
        override val localized = trl(message)
    }

    /**
     * The default detailed text repeats message word for word.
     */
    class NoDiskSpace(override val detailed: LocalizableString = trl("Not enough free disk space to download Toolbox Agent")) :
        DeployError() {
        override val message = "Not enough free disk space to download Toolbox Agent"
        override val localized = trl(message)
    }

    /**
     * The target is put straight into message, but into the localized text through the named
     * placeholder {{target}}, so translations can move it.
     */
    class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
        override val message = "Can't launch $target"
        override val localized = trl("Can't launch {{target}}", "target" to target)
    }

    class SelfCheckError : DeployError() {
        override val message = "Toolbox Agent failed self-check after downloading"
        override val localized = trl(message)
    }

    /**
     * The expected version appears in both texts, through the placeholder {{javaVersion}} in the
     * localized one.
     */
    class JavaIsMissingError(javaVersion: String) : DeployError() {
        override val message = "Java is missing, expected java $javaVersion to be found on host machine"
        override val localized =
            trl(
                "Java is missing, expected java {{javaVersion}} to be found on host machine",
                "javaVersion" to javaVersion
            )
    }

    class UnsupportedOSError : DeployError() {
        override val message = "Unsupported OS"
        override val localized = trl(message)
    }

    class TarMissing : DeployError() {
        override val message = "'tar' command is missing"
        override val localized = trl(message)
    }

    class UntarError : DeployError() {
        override val message = "Failed to extract distribution archive"
        override val localized = trl(message)
    }

    /**
     * The deployment did not finish within [timeout].
     */
    class DeployTimeout(timeout: Duration, override val cause: Throwable? = null) : DeployError() {
        /**
         * Kotlin's Duration.toString prints compact units, so a 30-second timeout reads "timed out
         * after 30s".
         */
        override val message = "Toolbox Agent deployment timed out after $timeout"
        override val localized = trl("Toolbox Agent deployment timed out after {{timeout}}", "timeout" to timeout.toString())
    }

    class SshDeployFailed(reason: String? = null) : DeployError() {
        /**
         * With a null reason, message is just "SSH deploy failed". With reason "x", it becomes
         * "SSH deploy failed: x". The localized text never includes the reason.
         */
        override val message: String = reason?.let { "SSH deploy failed: $it" } ?: "SSH deploy failed"
        override val localized: LocalizableString = trl("SSH deploy failed")
    }

    /**
     * Exit code 54: the Toolbox App itself runs on the host; [killAction] ends it when its pid is known.
     */
    class ToolboxAppRunning(val killAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "Toolbox App is running on the remote host"
        override val localized = trl(message)
    }

    /**
     * Exit code 55: the running instance gave an answer that could not be read; [killAction] as above.
     */
    class MalformedCliResponse(val killAction: (suspend () -> Boolean)?) : DeployError() {
        override val message = "Malformed response from the Toolbox instance on the remote host"
        override val localized = trl(message)
    }

    /**
     * Separate from SshDeployFailedTimeoutLinux, so callers can tell by type which kind of host
     * timed out.
     */
    class SshDeployFailedTimeoutWindows(override val cause: Throwable? = null) : DeployError() {
        override val message = "SSH deploy to the Windows host timed out"
        override val localized = trl(message)
    }

    class SshDeployFailedTimeoutLinux(override val cause: Throwable? = null) : DeployError() {
        override val message = "SSH deploy to the host timed out"
        override val localized = trl(message)
    }
}
