/*
 * Describes failures while deploying and launching Toolbox-Agent on a remote host as a sealed
 * hierarchy, so a when over DeployError can cover each variant. Each variant pairs an English
 * message with a localized string; where the text varies, the localized template uses {{name}}
 * placeholders with name-to-value pairs passed to trl, while message interpolates the same value
 * directly.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl

sealed class DeployError : EnvironmentError() {

    class UploadError : DeployError() {
        override val message: String = "Can't upload Toolbox-Agent"
        override val localized = trl(message)
    }

    /**
     * Callers may replace the detailed text; message and localized stay fixed.
     */
    class DownloadError(
        override val detailed: LocalizableString = trl("Can't download Toolbox-Agent")
    ) : DeployError() {
        override val message: String = "Failed to download Toolbox-Agent on the remote host"
        override val localized = trl(message)
    }

    class NoDiskSpace(override val detailed: LocalizableString = trl("Not enough free disk space to download Toolbox-Agent")) : DeployError() {
        override val message: String = "Not enough free disk space to download Toolbox-Agent"
        override val localized: LocalizableString = trl(message)
    }

    /**
     * The pair's key matches the {{target}} placeholder, keeping the localized text in line with
     * message.
     */
    class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
        override val message: String = "Can't launch $target"
        override val localized: LocalizableString = trl("Can't launch {{target}}", "target" to target)
    }

    class SelfCheckError : DeployError() {
        override val message: String = "Toolbox-Agent failed self-check after downloading"
        override val localized = trl(message)
    }

    class JavaIsMissingError(javaVersion: String) : DeployError() {
        override val message: String = "Java is missing, expected java $javaVersion to be found on host machine"
        override val localized = trl("Java is missing, expected java {{javaVersion}} to be found on host machine", "javaVersion" to javaVersion)
    }

    class UnsupportedOSError : DeployError() {
        override val message: String = "Unsupported OS"
        override val localized = trl(message)
    }

    /**
     * The reason only reaches message: null gives "Ssh deploy failed", and "timeout" gives "Ssh
     * deploy failed: timeout", while localized stays generic.
     */
    class SshDeployFailed(reason: String? = null) : DeployError() {
        override val message: String = "Ssh deploy failed${reason?.let { ": $reason" } ?: ""}"
        override val localized = trl("Ssh deploy failed")
    }

}
