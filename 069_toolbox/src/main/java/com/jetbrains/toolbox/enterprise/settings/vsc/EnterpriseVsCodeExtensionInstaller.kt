/*
 * Starts one VS Code command-line install process for each configured extension that the cache
 * does not list as installed. The waiting is then handed to the injected coroutine scope, so the
 * caller returns without blocking. The command path is the tool's CLI command resolved against the
 * channel's installation directory; if there is no command, nothing runs.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.cliCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseVsCodeExtensionInstaller(
	private val alreadyInstalledExtensionsCache: EnterpriseAlreadyInstalledExtensionsCache,
	private val coroutineScope: CoroutineScope,
) {

	fun installExtensions(config: ToolV2, toolInstance: ToolInstance) {
		val command = getCliCommand(toolInstance.tool)
		val commandPath = command?.let { toolInstance.channel.installationDirectory.resolve(it) }
		if (commandPath == null) {
			Logger.warn("Cannot determine vscode command path for ${toolInstance.tool.toolId}. Aborting the installation.")
			return
		}
		// Cached extensions are skipped: for example, config [a, b] with cache {b} starts only a.
		// A null list counts as empty.
		val alreadyInstalled = alreadyInstalledExtensionsCache.cache.value
		val needToInstall =
			config.autoinstalledExtensions?.filterNot(alreadyInstalled::contains) ?: emptyList()

		if (needToInstall.isEmpty()) {
			Logger.info("No VsCode extensions to install")
			return
		}

		val installProcesses = needToInstall.map { extensionId ->
			val process = ProcessBuilder(commandPath.toString(), "--install-extension", extensionId).start()
			coroutineScope.async(Dispatchers.IO) {
				waitForExtensionInstall(process, extensionId)
			}
		}

		coroutineScope.launch {
			awaitExtensionInstalls(installProcesses, this@EnterpriseVsCodeExtensionInstaller)
		}

	}
}
