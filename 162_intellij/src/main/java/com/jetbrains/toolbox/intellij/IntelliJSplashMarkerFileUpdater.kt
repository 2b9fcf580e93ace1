/*
 * Creates an empty marker file in the config directory of IntelliJ IDEA Ultimate builds 253 and
 * later when a license for that tool is valid. The check runs on two paths: from configure with
 * the license collection's current value, and from a coroutine started at construction that hands
 * each new license collection to a LicenseChangeAction. Both paths end in updateMarkerFile, which
 * quits quietly at each missing piece of information. An existing marker file is never rewritten
 * or removed here.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.validAt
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
     * Obtained from the provider on first access only, so constructing the updater does not
     * require a tool manager yet.
     */
    internal val toolManager: ToolManager by lazy { toolManagerProvider.getToolManager() }

    init {
        coroutineScope.launch {
            // collectLatest cancels the action still running for an older collection as soon as a
            // newer one arrives.
            licenseInfoProvider.licenseCollection.collectLatest(
                LicenseChangeAction(
                    plugin = this@IntelliJSplashMarkerFileUpdater,
                )
            )
        }
    }

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        updateMarkerFile(
            toolInstance = toolInstance,
            licenseCollection = licenseInfoProvider.licenseCollection.value,
        )

        // The instance is returned unchanged; the marker file is a side effect only.
        return toolInstance
    }

    internal fun updateMarkerFile(toolInstance: ToolInstance, licenseCollection: LicenseCollection<out LicenseInfo>) {
        // the marker file is supported for Ultimate builds 253+
        if (
            toolInstance.tool.toolId != WellKnownApplications.ideaUltimate ||
                toolInstance.tool.buildNumber < minimumSupportedVersion
        ) {
            return
        }

        // Tools without IntelliJ channel settings are skipped.
        val ij = toolInstance.channel.intellij ?: return

        // without a channel override, fall back to the tool extension's default config directories
        val configDirectoriesOverride =
            ij.configDirectoriesOverride
                ?: toolInstance.tool.intellijExtension?.defaultConfigDirectories

        // If any step of resolving the overridden config path yields null, there is nothing to
        // write into.
        val configDirectory =
            ij.ideDirectories.override(configDirectoriesOverride)
                ?.config
                ?.expanded ?: return

        val tool = toolInstance.tool

        val now = clock.now()
        // Picks the best license among those applicable to this tool at the current instant; the
        // result may be null.
        val license = licenseCollection.filter(tool).best(now)

        // Comparing with true treats both a missing license and an expired one as a reason to
        // stop.
        if (license?.validAt(now) != true) return

        val cMarkerFile = configDirectory.resolve("splash-subscription-mode.txt")

        try {
            // Create markerFile if it does not exist yet
            if (!fileSystem.exists(cMarkerFile)) {
                val tName = "'${tool.toolName} ${tool.versionName}'"
                // The parent directory is not created here; a missing config directory only
                // produces a log entry.
                if (!fileSystem.exists(configDirectory)) {
                    Logger.info(
                        "Config directory '$configDirectory' does not exist; the marker file will not be " +
                            "created even though the license for $tName was found"
                    )
                    return
                }
                Logger.info("License found for $tName, creating marker file '$cMarkerFile'")
                // Opening the sink with mustCreate false and closing it at once leaves a
                // zero-length file.
                fileSystem.sink(cMarkerFile, false).buffer().use {
                    // the marker file is left empty
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so configure still returns normally.
            Logger.error(e, "Unable to create marker file '$cMarkerFile'")
        }
    }

    companion object {
        /**
         * Builds below this are skipped; for example a 252 build fails the check in
         * updateMarkerFile.
         */
        private val minimumSupportedVersion = BuildNumber("253")
    }
}
