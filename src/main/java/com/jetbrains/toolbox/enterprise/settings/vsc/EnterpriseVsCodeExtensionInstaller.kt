/*
 * Installs the configured VS Code extensions by running the tool's launch command with
 * --install-extension once for each extension not already in a cache. Each process is started on
 * the calling thread, one after another, and awaited in its own coroutine on the IO dispatcher,
 * which logs the output and turns the exit code into a Success or Failure. A separate coroutine
 * waits for all of them, logs both groups and adds the successful ids to the cached set, so later
 * calls skip them. installExtensions returns before any installation finishes.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseVsCodeExtensionInstaller(
    val alreadyInstalledExtensionsCache: EnterpriseAlreadyInstalledExtensionsCache,
    private val coroutineScope: CoroutineScope
) {
    fun installExtensions(config: ToolV2, toolInstance: ToolInstance) {

        // This is null when the tool has no default launch command; otherwise the command is
        // resolved against the channel's installation directory.
        val codeCommandPath = toolInstance.tool.launchCommandDefault?.let {
            toolInstance.channel.installationDirectory.resolve(it)
        }
        if (codeCommandPath == null) {
            Logger.warn("Cannot determine vscode command path for ${toolInstance.tool.toolId}. Aborting the installation.")
            return
        }

        val alreadyInstalledExtensions = alreadyInstalledExtensionsCache.cache.value
        val extensionsToInstall =
            config.autoinstalledExtensions?.filterNot { alreadyInstalledExtensions.contains(it) } ?: emptyList()

        if (extensionsToInstall.isEmpty()) {
            Logger.info("No VsCode extensions to install")
            return
        }


        // Start processes sequentially
        val deferredResults = extensionsToInstall.map { extensionName ->
            val process = ProcessBuilder(
                codeCommandPath.toString(), "--install-extension", extensionName
            ).start()
            // All processes are started before any waits, so they can run at the same time; only
            // the waiting happens on the IO dispatcher.
            coroutineScope.async(Dispatchers.IO) {
                val exitCode = process.waitFor()
                Logger.info {
                    val errorText = process.errorStream.bufferedReader().readText().takeIf { it.isNotBlank() }
                    "Extension $extensionName installation returned $exitCode. Output:\n${
                        process.inputStream.bufferedReader().readText()
                    }${errorText?.let { "Error:\n$it" } ?: ""}"
                }
                process.inputStream.close()
                process.errorStream.close()
                process.outputStream.close()
                // Only exit code 0 counts as installed. Any other code is a Failure and is never
                // cached, so the next call tries that extension again.
                if (exitCode == 0) Success(extensionName) else Failure(extensionName)
            }
        }

        coroutineScope.launch {
            val results = deferredResults.awaitAll()

            val successfulInstallations = results.filterIsInstance<Success>().map { it.id }
            val failedInstallations = results.filterIsInstance<Failure>().map { it.id }

            if (successfulInstallations.isNotEmpty()) {
                Logger.info("Successfully installed extensions: $successfulInstallations")
            }
            if (failedInstallations.isNotEmpty()) {
                Logger.info("Failed to install extensions: $failedInstallations")
            }

            // This is a set union, so ids already present appear only once. For example, {a} + [b]
            // gives {a, b}.
            alreadyInstalledExtensionsCache.cache.value =
                alreadyInstalledExtensionsCache.cache.value + successfulInstallations
        }
    }
}

/**
 * How the installation of one extension ended.
 */
private sealed interface ExtensionInstallResult {
    /**
     * The extension name exactly as it was passed to --install-extension.
     */
    val id: String
}

private data class Success(override val id: String) : ExtensionInstallResult

private data class Failure(override val id: String) : ExtensionInstallResult
