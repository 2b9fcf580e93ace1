/*
 * Creates an empty marker file in the config directory of IntelliJ tools whose id is
 * WellKnownApplications.ideaUltimate and whose build is at least 253, once a license valid at the
 * current time is found for them. There are two triggers. Each configure call checks one instance
 * against the current license collection, and a coroutine started at construction rechecks every
 * tool in the tool manager model whenever a new license collection is emitted. An existing marker
 * file is never rewritten or removed, and file-system errors are logged rather than thrown.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlin.io.use
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.buffer
import org.tinylog.kotlin.Logger

class IntelliJSplashMarkerFileUpdater(
    private val fileSystem: FileSystem,
    private val licenseInfoProvider: LicenseInfoProvider,
    private val toolManagerProvider: ToolManagerProvider,
    private val clock: Clock,
    coroutineScope: CoroutineScope,
) : UniversalToolConfigurator() {
    /**
     * Resolved on first use, so the provider's tool manager is not read during construction.
     */
    private val toolManager: ToolManager by lazy { toolManagerProvider.toolManager }
    
    init {
        coroutineScope.launch {
            // Each newly emitted license collection triggers a pass over all current tool states;
            // states that cannot become a ToolInstance are skipped.
            licenseInfoProvider.licenseCollection.collectLatest { licenseCollection ->
                toolManager.model.value.values.mapNotNull { toolState -> toToolInstanceOrNull(toolState) }.forEach { toolInstance -> updateMarkerFile(toolInstance, licenseCollection) }
            }
        }
    }

    companion object {
        private val minimumSupportedVersion = BuildNumber("253")
    }

    /**
     * Always returns the instance unchanged; only the marker file is affected.
     */
    override suspend fun configure(toolInstance: ToolInstance): ToolInstance? {
        updateMarkerFile(toolInstance, licenseInfoProvider.licenseCollection.value)
        return toolInstance
    }

    private fun updateMarkerFile(toolInstance: ToolInstance, licenseCollection: LicenseCollection<out LicenseInfo>) {
        if (toolInstance.tool.toolId != WellKnownApplications.ideaUltimate ||
            toolInstance.tool.buildNumber < minimumSupportedVersion
        ) return

        val intellijTool = toolInstance.channel.intellij ?: return

        // An explicit config-directory override takes precedence over the defaults from the tool's
        // IntelliJ extension.
        val defaultConfigDirectories =
            intellijTool.configDirectoriesOverride
                ?: getIntellijExtension(toolInstance.tool as EphemeralTool)?.defaultConfigDirectories

        val configDirectory = intellijTool.ideDirectories.override(defaultConfigDirectories)?.config?.expanded
            ?: return

        val tool = toolInstance.tool
        val now = clock.now()
        // Narrows the collection to licenses for this tool and picks the best one at the current
        // instant; if there is none, nothing is created.
        val licenseInfo = licenseCollection.filter(tool).best(now)
            ?: return

        // The best license may still not be valid at the current time, so it is checked
        // separately.
        if (!licenseInfo.validAt(now)) return

        // An existing marker file is left untouched
        val markerFile = configDirectory / "splash-subscription-mode.txt"
        try {
            if (!fileSystem.exists(markerFile)) {
                val fullToolName = "'${tool.toolName} ${tool.versionName}'"
                if (!fileSystem.exists(configDirectory)) {
                    Logger.info("Config directory '$configDirectory' does not exist; the marker file will not be created even though the license for $fullToolName was found")
                    return
                }
                Logger.info("License found for $fullToolName, creating marker file '$markerFile'")
                // Opening and closing a sink yields a zero-byte file; use closes it even if
                // something fails.
                fileSystem.sink(markerFile).buffer().use { /* nothing to write to the file itself */ }
            }
        } catch (e: Exception) {
            Logger.error(e, "Unable to create marker file '$markerFile'")
        }

    }
}
