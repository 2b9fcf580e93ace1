/*
 * Fills in IntelliJ-specific details on a tool instance each time it is configured or refreshed.
 * It derives a major version from the build number and finds default config, system, logs and
 * plugins directories, either from the matching feed build or guessed from a stable reference
 * build. It then edits the instance's .vmoptions file and records the resulting Xmx and data
 * location on the channel. The steps in configure run in a fixed order because the directory guess
 * reads the major version set just before it. Each call reads one snapshot of the availableTools
 * flow.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getDataLocation
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.flow.StateFlow
import java.lang.NumberFormatException

class IntelliJConfigurator(
    private val availableTools: StateFlow<AvailableTools>,
    private val vmOptionsManager: VmOptionsManager,
    private val systemInfoProvider: SystemInfoProvider,
    private val executablePathProvider: ExecutablePathProvider
) : ToolRefreshHandler, UniversalToolConfigurator {

    override val priority: ToolConfigurator.Priority = ToolConfigurator.Priority.HIGH
    override val runAfter: List<SideEffect> = listOf(VmOptionsFileLocationSideEffect)

    /**
     * Refresh takes the same path as configure, so repeated calls rerun every step. Values already
     * stored on the instance, such as majorVersion, are kept rather than recomputed.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance = configure(toolInstance)

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // Tools that are missing from the current snapshot, or whose feed entry has no
        // intelliJProperties, come back unchanged.
        val availableTool = availableTools.value.tools[toolInstance.tool.toolId]
            ?: return toolInstance

        if (availableTool.tool.intelliJProperties == null) return toolInstance

        var res = toolInstance

        val majorVersion = detectMajorVersion(res)
        if (majorVersion != null) {
            res = res.copy(tool = res.tool.copy(majorVersion = majorVersion))
        }

        val defaultConfigDirectories = detectDefaultConfigDirectories(availableTool, res)
        // At this step directories already on the extension win over the detected ones. A missing
        // defaultXmx becomes an empty placeholder, which the final copy below overwrites with the
        // computed default.
        if (defaultConfigDirectories != null) {
            val tool = res.tool
            res = res.copy(
                tool = if (tool.extensions.any { it is IntelliJToolExtension })
                    tool.copy(extensions = tool.extensions.map {
                        if (it is IntelliJToolExtension)
                            IntelliJToolExtension(
                                it.defaultConfigDirectories ?: defaultConfigDirectories,
                                it.defaultXmx ?: ""
                            )
                        else it
                    }) else tool.copy(
                    extensions = tool.extensions +
                            IntelliJToolExtension(defaultConfigDirectories, "")
                )
            )
        }

        val vmoptionsPath = res.vmoptionsPath
        // Without a path the version and directory results are still returned, but the .vmoptions
        // file is not touched and the channel gets no xmx or data location.
        if (vmoptionsPath == null) {
            Logger.error(".vmoptions file path is null for $res")
            return res
        }

        // The default heap size scales with the machine's total memory and also acts as the
        // validation floor passed to the manager.
        val defaultXmx =
            VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.totalMemory))
        // The editing block raises a too-small or missing Xmx to the default and records the
        // Toolbox executable path as a system property. The options returned after the edit supply
        // the effective xmx and data location.
        val vmOptions = vmOptionsManager.edit(
            vmoptionsPath,
            VmOptionsManager.ValidationRules(defaultXmx)
        ) {
            ensureXmx(defaultXmx)
            setSystemProperty(
                "ide.managed.by.toolbox",
                executablePathProvider.getAbsolutePath()
            )
        }
        val xmx = vmOptions.xmx

        val dataLocation = vmOptions.getDataLocation()

        // The channel's IntelliJ extension is updated in place if present, otherwise a new one is
        // appended. xmx stays null when the options carry no Xmx.
        res = res.copy(
            channel = if (res.channel.extensions.any { it is IntelliJChannelExtension })
                res.channel.copy(extensions = res.channel.extensions.map {
                    if (it is IntelliJChannelExtension)
                        it.copy(xmx = xmx?.value, dataLocation = dataLocation)
                    else it
                }) else res.channel.copy(
                extensions = res.channel.extensions +
                        IntelliJChannelExtension().copy(xmx = xmx?.value, dataLocation = dataLocation)
            ),
            tool = res.tool.copy(
                extensions = res.tool.extensions.run {
                    if (res.tool.extensions.any { it is IntelliJToolExtension })
                        res.tool.extensions.map {
                            if (it is IntelliJToolExtension) {
                                // Here a freshly detected value takes precedence over the one on
                                // the extension. When detection returned null, the existing value
                                // is kept. The stored defaultXmx is the computed default, not the
                                // effective xmx.
                                val directories: DefaultConfigDirectories? =
                                    defaultConfigDirectories
                                        ?: it.defaultConfigDirectories
                                IntelliJToolExtension(directories, defaultXmx.value)
                            } else it
                        }
                    else res.tool.extensions +
                            IntelliJToolExtension(
                                defaultConfigDirectories,
                                defaultXmx.value
                            )
                }
            )
        )
        return res
    }

    private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
        if (toolInstance.tool.majorVersion != null) {
            return toolInstance.tool.majorVersion
        } else {
            // A three-digit first build component such as "231" maps to version "2023.1"
            val pbc = toolInstance.tool.buildNumber.components.firstOrNull()
                ?: return null
            // Only exactly three characters are accepted, so a first component like "2023" yields
            // no version.
            if (pbc.length != 3) {
                return null
            }
            try {
                val n = pbc.toInt()
                // For "231", n is 231, giving name "2023.1" and a second value of 231000. A
                // non-numeric value such as "23a" throws and yields null.
                return ApplicationMajorVersion(("20" + (n / 10)) + "." + (n % 10), n * 1000)
            } catch (e: NumberFormatException) {
                return null
            }
        }
    }

    private fun detectDefaultConfigDirectories(
        availableTool: ToolWithVersions,
        toolInstance: ToolInstance
    ): DefaultConfigDirectories? {
        val buildNumber: BuildNumber = toolInstance.tool.buildNumber

        // Searches the builds of every listed version for an exact id match. Directories given by
        // the feed for that build are preferred over any guess.
        val build =
            availableTool.versions.asSequence().flatMap { it.builds }.firstOrNull { it.id == buildNumber }

        build?.intelliJProperties?.defaultConfigDirectories?.let {
            return it
        }

        // Guessing needs a major version name to substitute into the reference paths.
        val ourToolMajorVersion = toolInstance.tool.majorVersion?.name ?: return null

        // Builds that compare below "201" are never guessed and get null.
        if (buildNumber.compareTo(BuildNumber("201")) < 0) {
            return null
        }

        Logger.debug("Trying to guess config directories for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // The stable build of the same tool serves as a template whose paths are rewritten for
        // this instance.
        val referenceToolBuild = availableTool.getStableToolBuild()

        Logger.debug("Using ${referenceToolBuild.displayName} as reference for guessing config directories")

        val referenceToolConfigDirectories =
            referenceToolBuild.build.intelliJProperties?.defaultConfigDirectories ?: return null

        // For this application the paths embed the build number rather than the major version. For
        // example, with reference id "233.100" and our id "233.200", a path "x/233.100/y" becomes
        // "x/233.200/y".
        if (toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient) {
            val referenceToolBuildNumber = referenceToolBuild.build.id.value
            val ourToolBuildNumber = buildNumber.value

            return referenceToolConfigDirectories.copy(
                system = referenceToolConfigDirectories.system.replaceFirst(
                    referenceToolBuildNumber,
                    ourToolBuildNumber
                ),
                config = referenceToolConfigDirectories.config.replaceFirst(
                    referenceToolBuildNumber,
                    ourToolBuildNumber
                ),
                logs = referenceToolConfigDirectories.logs.replaceFirst(
                    referenceToolBuildNumber,
                    ourToolBuildNumber
                ),
                plugins = referenceToolConfigDirectories.plugins.replaceFirst(
                    referenceToolBuildNumber,
                    ourToolBuildNumber
                )
            )
        }

        val referenceToolMajorVersion = referenceToolBuild.version.majorVersion.name

        Logger.debug("Using $ourToolMajorVersion as major version of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

        // Each of the four paths has the reference major version swapped for ours. For example,
        // "cfg/2023.3" with reference "2023.3" and ours "2024.1" becomes "cfg/2024.1". A path
        // lacking the reference version is copied unchanged.
        return referenceToolConfigDirectories.copy(
            system = referenceToolConfigDirectories.system.replaceFirst(
                referenceToolMajorVersion,
                ourToolMajorVersion
            ),
            config = referenceToolConfigDirectories.config.replaceFirst(
                referenceToolMajorVersion,
                ourToolMajorVersion
            ),
            logs = referenceToolConfigDirectories.logs.replaceFirst(
                referenceToolMajorVersion,
                ourToolMajorVersion
            ),
            plugins = referenceToolConfigDirectories.plugins.replaceFirst(
                referenceToolMajorVersion,
                ourToolMajorVersion
            )
        )
    }

    /**
     * Replaces only the first, case-sensitive occurrence within the raw path text, leaving any
     * variables in it as they are.
     */
    private fun PathWithVariables.replaceFirst(oldValue: String, newValue: String) =
        PathWithVariables(value.replaceFirst(oldValue = oldValue, newValue = newValue, ignoreCase = false))

    /**
     * An existing Xmx at least as large as the default is left alone. A smaller or absent one is
     * overwritten with the default, and the value that ends up in effect is returned.
     */
    private fun VmOptionsEditor.ensureXmx(defaultXmx: VmOption.Xmx): VmOption.Xmx {
        val xmx = xmx

        if (xmx != null && xmx >= defaultXmx) {
            return xmx
        }

        applyVmOption(defaultXmx)

        return defaultXmx
    }
}
