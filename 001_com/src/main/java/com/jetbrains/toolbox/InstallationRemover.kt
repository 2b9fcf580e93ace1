/*
 * Removes one installed tool: it shows a progress title and status, checks that the channel file
 * exists, and passes it through the shared directoryGuard. Detected installs are then removed by a
 * platform-specific step: a Windows uninstaller, a macOS external command with a fallback, or a
 * direct delete on Linux. Other installs delete the relocated file instead. Errors from the guard,
 * or a detected install on an unhandled platform, go through ErrorThrower, whose call must never
 * return, because targetFile is only assigned in the try.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class InstallationRemover(
     private val settings: InstalledTool,
     private val dialogs: ProgressController
 ) {

    /**
     * Suspends only for setTitleAndStatus. Failures in the uninstaller and macOS process runs are
     * logged, not rethrown, so the caller sees success.
     */
    suspend fun removeInstallation() {
        val appName = this.settings.settings.appName
        val appTitle = this.settings.settings.appTitle
        val status: KeyValuePair<String, String>
        // Each branch gives a different title and text pair, and only the title is formatted with
        // appName.
        if (appTitle == strings[0]) {
            val title = i18n.tr(strings[21], appName)
            val text = i18n.tr(strings[27])
            status = KeyValuePair(title, text)
        } else {
            val title = i18n.tr(strings[5], appName)
            val text = i18n.tr(strings[11])
            status = KeyValuePair(title, text)
        }
        this.dialogs.setTitleAndStatus(status)

        val file = this.settings.channel.file
        // A missing channel file stops removal before anything is relocated or deleted.
        if (!file.exists()) {
            val builder = StringBuilder()
            ErrorThrower.throwWithCause(
                builder.append(strings[29]).append(this.settings.settings.appTitle).append(strings[1]).toString()
            )
        }
        val targetFile: File
        try {
            // This runs for detected and non-detected installs alike, so a relocation failure
            // aborts both, prefixed with the tool's errorPrefix.
            targetFile = directoryGuard.relocateDirectory(file, this.settings.isDetected)
        } catch (e: Throwable) {
            ErrorThrower.throwWithCause(
                StringBuilder().append(this.settings.settings.errorPrefix).append(e.message).toString()
            )
        }
        if (this.settings.isDetected) {
            // A Windows install with no uninstaller is only logged here and falls through to the
            // checks for the other platforms below.
            if (Settings.instance.isWindowsOs && this.settings.uninstallerFile == null) {
                Logger.c(StringBuilder().append(strings[3]).append(this.settings.file).toString())
            }
            val uninstaller = this.settings.uninstallerFile
            // After the uninstaller runs, the method returns even if it failed, so neither
            // installPath nor targetFile is deleted.
            if (Settings.instance.isWindowsOs && uninstaller != null) {
                val failureMessage = strings[28]
                try {
                    ProcessRunner.instance.runWithTimeout(File(uninstaller), emptyList())
                } catch (e: Throwable) {
                    Logger.error(e, StringBuilder().append(failureMessage).append(e.message).toString())
                }
                return
            }
            val installPath = this.settings.installPath
            if (Settings.instance.isMacOs) {
                try {
                    // The first attempt passes installPath as its own argument, so no quoting is
                    // needed.
                    ProcessRunner.instance.runWithTimeout(File(strings[2]), listOf(strings[25], installPath))
                } catch (e: Throwable) {
                    Logger.c(
                        e,
                        StringBuilder().append(strings[26]).append(installPath).append(strings[8]).append(e.message)
                            .toString()
                    )
                    // The second attempt embeds the path in a command, so paths with quotes or backslashes are skipped
                    if (installPath.contains('\\') || installPath.contains('\'') || installPath.contains('"')) {
                        Logger.c(StringBuilder().append(strings[7]).append(installPath).append(strings[20]).toString())
                        return
                    }
                    // The trailing empty append adds nothing, so pathArgument is just the prefix
                    // followed by installPath.
                    val pathArgument = StringBuilder().append(strings[14]).append(installPath).append("").toString()
                    val commandText = StringBuilder().append(strings[9]).append(pathArgument).append(strings[12]).toString()
                    try {
                        // The retry is a single attempt, and its failure is only logged.
                        ProcessRunner.instance.runWithTimeout(File(strings[13]), listOf(strings[17], commandText))
                    } catch (retryError: Throwable) {
                        Logger.error(
                            retryError,
                            StringBuilder().append(strings[15]).append(installPath).append(strings[24])
                                .append(retryError.message).toString()
                        )
                    }
                }
                // On macOS the method returns after either attempt, whatever the outcome.
                return
            }
            if (Settings.instance.isLinuxOs) {
                // Linux deletes installPath directly rather than the relocated targetFile.
                FileUtils2.deleteFile(File(installPath))
                return
            }
            // A detected install reaches this point only when no platform branch above returned.
            ErrorThrower.throwWithCause(
                StringBuilder().append(this.settings.settings.errorPrefix).append(strings[6]).toString()
            )
        }
        try {
            FileUtils2.deleteFile(targetFile)
        } catch (e: Throwable) {
            // Remove the parent directory when it is empty or cannot be listed
            val parentFile = targetFile.parentFile
            // File.list() gives null when the parent is not a directory or cannot be read, which
            // counts the same as empty.
            val entries = parentFile.list()
            if (entries != null) {
                if (entries.isEmpty()) {
                    FileUtils2.deleteFile(parentFile)
                }
            } else {
                FileUtils2.deleteFile(parentFile)
            }
        }
    }

    companion object {
        /**
         * One guard, built with null, is shared by every InstallationRemover.
         */
        @JvmField val directoryGuard = DirectoryGuard(null)

        /**
         * Messages and process arguments are picked by index, so reordering or removing entries
         * changes what removeInstallation shows and runs.
         */
        private val strings = arrayOf<String>(
            "MSRpi8Hn54",
            "Cpw77r9ZK9Zx",
            "NAv6cO8EOIc2Hvb5SMar",
            "Z600rk5YrmJrQ9RAIaaT",
            "M7dKGc50VqRsaEn",
            "SgMdSQZtCpvZIXgJ",
            "2FDstb8U2ZfMXk5hyqRQ",
            "Tjgl53EqG80P",
            "Ypfhn5o6wOsxHL",
            "bd6LQItm94jS",
            "hmNO5NkmtqTPCLOtwqv",
            "qhnqukKIT2OlZf0Ib0Dc",
            "m8wSR6rOv9Jg4qDwjU",
            "DfNqXnM7LgNX5p9G4pxh",
            "CAqRo1HToLXGv1J",
            "TMcxiTpWKLWqQp262",
            "1vs835seUeb22uTlRkEf",
            "HK9uCrnXhIJnOyO1eC",
            "YNy9qaBagFx9WXkFMVlV",
            "3KPADhMVBf2D3fOwt",
            "RPgUVn5F7IHBh8nygZ2C",
            "3LAnCqvdDkRMkTfGSU",
            "rIxeohQjZ6i",
            "rIxeofm5YU9ZOy3k5B",
            "ockkl6eAAetm",
            "ockkl6VltHo",
            "qF3bIAz41TF1Zd8Utug3",
            "nlSMmAj6mRDDpqkOhaH",
            "B0LcUb6zNMSY",
            "OWtr2iNGW8AvaKGthK9f",
            "pK7RiG5k73IV6Hdw",
        )
    }
}
