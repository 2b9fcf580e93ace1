/*
 * Builds and refreshes tool-instance records for IDE installations found on disk by matching them
 * against the available-tools feed. A detected instance is matched to a feed tool by product code,
 * and then to a feed version and build, to fill an InstalledTool. A Channel is then built around
 * that tool, carrying a quality filter, an optional custom name and VM-option settings read from
 * disk. The update path combines a stored ToolInstance with a fresh detection and the feed. It
 * refreshes the tool first and then the channel, because the channel's VM-option lookup needs the
 * updated tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getDataLocation
import com.jetbrains.toolbox.intellij.vmoptions.getDefaultVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProductInfo
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds

import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path.Companion.toPath

/**
 * Keeps no mutable state; each call builds new copies of the data classes it is given, so results
 * depend only on the arguments, the clock and the file system.
 */
internal class ToolInstanceHelperImpl(
    private val imageManager: ImageManager,
    private val clock: Clock,
    private val os: OS.Type,
    private val vmOptionsManager: VmOptionsManager,
    private val fileSystem: FileSystem,
) : ToolInstanceHelper {

    /**
     * Used with matches(), so the whole string must fit: "2", "1.2.3" and "1.2 EAP" match, while
     * "1.2 beta" (lowercase) or "My IDE" do not.
     */
    private val versionSuffixRegex = """\d+(\.\d+)*( (EAP|RC|Preview|Canary|Beta))?""".toRegex()

    // launch paths from the product info are relative to this directory
    private val relativeProductInfoPath = when (os) {
        OS.Type.Mac -> "Contents/Resources/".toPath()
        OS.Type.Linux, OS.Type.Windows -> ".".toPath()
    }

    /**
     * Returns null when no feed tool carries the detected product code, so instances of unknown
     * products are not turned into records.
     */
    override fun createToolInstanceFromDetected(
        detectedToolInstance: DetectedToolInstance,
        availableTools: AvailableTools,
    ): ToolInstance? {
        val feedToolWithVersions = findToolByProductCode(availableTools, detectedToolInstance.productInfo.productCode)
            ?: return null

        val installedTool = createInstalledTool(feedToolWithVersions, detectedToolInstance)
        val channel = createChannel(detectedToolInstance, feedToolWithVersions, installedTool)

        return ToolInstance(channel = channel, tool = installedTool)
    }

    /**
     * The build is the first one, in feed version order, whose id equals the detected build
     * number; it may belong to a version other than the one findVersion chose.
     */
    private fun createInstalledTool(
        toolWithVersions: ToolWithVersions,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val version = findVersion(toolWithVersions.versions, detectedToolInstance.productInfo)
        val build = toolWithVersions.versions.flatMap { version ->
            version.builds.filter { build ->
                build.id == detectedToolInstance.productInfo.buildNumber
            }
        }.firstOrNull()
        return createInstalledTool(detectedToolInstance, toolWithVersions.tool, version, build)
    }

    override fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo

        // A detected icon file wins when imageManager can convert it; if the conversion returns
        // null or there is no icon file, the feed version's icon is used, which may also be null.
        val icon = detectedToolInstance.iconPath?.let { iconPath ->
            imageManager.convert(iconPath) ?: version?.icon
        } ?: version?.icon
        val app = availableTool.applicationType
        val name = availableTool.name
        // Without a feed version the product-info version string is kept, while majorVersion stays
        // null.
        val versionName = version?.name ?: productInfo.version
        val majorVersion = version?.majorVersion
        val buildNumber = productInfo.buildNumber
        // Only the first launch entry is used. On Mac a launcher "../MacOS/idea" resolves to
        // "Contents/Resources/../MacOS/idea", and normalizing gives "Contents/MacOS/idea"; on
        // Linux "bin/idea.sh" becomes "bin/idea.sh".
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { path ->
            relativeProductInfoPath.resolve(path.toPath())?.normalized()
        }
        val javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { path ->
            relativeProductInfoPath.resolve(path.toPath())?.normalized()
        }

        val itemAssociationsSupport = build?.fileAssociationsSupport
        // When no feed build matched, empty install actions are stored rather than null.
        val postInstall = build?.postInstall ?: AdditionalInstallAction()
        val preUninstall = build?.preUninstall ?: AdditionalInstallAction()
        val intelliJDefaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories

        val shellScriptName = availableTool.intelliJProperties?.shellScriptName
        val script = shellScriptName?.let { ShellLauncherToolExtension(shellScriptName, shellScriptName) }

        // The IntelliJ extension is always added, even with null config directories; listOfNotNull
        // only drops the shell launcher when the feed names no script.
        val extensions = listOfNotNull<ToolExtension>(
            IntelliJToolExtension(intelliJDefaultConfigDirectories),
            script,
        )

        return InstalledTool(
            applicationType = app,
            name = name,
            versionName = versionName,
            majorVersion = majorVersion,
            buildNumber = buildNumber,
            icon = icon,
            launchCommand = launchCommand,
            javaPath = javaPath,
            propertiesDetected = true,
            itemAssociationsSupport = itemAssociationsSupport,
            postInstall = postInstall,
            preUninstall = preUninstall,
            extensions = extensions,
        )
    }

    private fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        feedToolWithVersions: ToolWithVersions,
        installedTool: InstalledTool,
    ): Channel {
        val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
        // Drops ".app" so the bundle folder name can be compared with the feed tool name.
        val detectedToolName = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
        // on Mac the bundle name becomes the custom name unless it is just the tool name plus a version suffix
        val name = when (os) {
            OS.Type.Mac -> {
                // Example with feed name "My IDE": bundle "My IDE" gives null because it equals
                // the name, "My IDE 1.2 EAP" is stripped to "1.2 EAP", which matches the regex, so
                // null, and "Team IDE" keeps its whole name "Team IDE" as the custom name.
                feedToolWithVersions.tool.name
                    .takeIf { feedToolName -> feedToolName != detectedToolName }
                    ?.let { detectedToolName.removePrefix("$it ") }
                    ?.takeIf { !versionSuffixRegex.matches(it) }
                    ?.let { detectedToolName }
            }

            OS.Type.Linux, OS.Type.Windows -> null
        }

        // The filter starts at the quality of the matched feed version, so an instance detected on
        // a preview build keeps receiving builds of that quality.
        val updateFilter = if (feedVersion != null) {
            // create update filter with detected version
            UpdateFilter(quality = feedVersion.quality)
        } else {
            // create default update filter
            UpdateFilter()
        }

        // History marks the channel as detected and stamps it with the injected clock. The
        // IntelliJ extension starts empty and is filled in by updateIntelliJExtension.
        return Channel(
            customName = name,
            updateFilter = updateFilter,
            installationDirectory = detectedToolInstance.installationDirectory,
            isTerminal = true,
            history = ChannelHistory(installSource = InstallSource.Detected, creationDate = clock.now()),
            extensions = listOf(IntelliJChannelExtension())
        ).updateIntelliJExtension(installedTool)
    }

    private fun Channel.updateIntelliJExtension(
        installedTool: InstalledTool,
    ): Channel {
        // A custom VM-options file counts only if it already exists on the file system; otherwise
        // the tool's default path is used, which may be null.
        val usesCustomVmOptions = fileSystem.exists(getCustomVmOptionsPath(this))

        val fullVmOptionsPath = if (usesCustomVmOptions) {
            getCustomVmOptionsPath(this)
        } else {
            getDefaultVmOptionsPath(installedTool)
        }

        // With no path there is no editor, so xmx and dataLocation both stay null.
        val vmOptionsEditor = fullVmOptionsPath?.let { path -> vmOptionsManager.createEditor(path) }
        val xmx = vmOptionsEditor?.xmx?.value
        val dataLocation = vmOptionsEditor?.let { editor -> getDataLocation(editor) }

        // Every IntelliJChannelExtension entry is rewritten with the same values and other
        // extensions are left as they are; a new entry is appended only when none exists.
        return if (extensions.find { it is IntelliJChannelExtension } != null) {
            copy(extensions = extensions.map { existing ->
                when (existing) {
                    is IntelliJChannelExtension -> existing.copy(
                        useDefaultVmoptionsPath = !usesCustomVmOptions,
                        xmxInMegabytes = xmx,
                        dataLocation = dataLocation,
                    )
                    else -> existing
                }
            })
        } else {
            copy(
                extensions = extensions.plus(element = IntelliJChannelExtension().copy(
                    useDefaultVmoptionsPath = !usesCustomVmOptions,
                    xmxInMegabytes = xmx,
                    dataLocation = dataLocation,
                ))
            )
        }
    }

    private fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
        installedTool: InstalledTool,
    ): Channel {
        // The quality filter is only ever raised, never lowered. This happens only when the
        // channel has qualityFilterDetected set and both a detection and a feed tool are present.
        // Example: a filter with order 1 and a feed version with order 2 move to order 2; order 0
        // leaves the filter unchanged.
        val updatedChannel = if (detectedToolInstance != null && feedToolWithVersions != null) {
            if (channel.qualityFilterDetected) {
                val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
                if (feedVersion != null && feedVersion.quality.order > channel.updateFilter.quality.order) {
                    channel.copy(updateFilter = UpdateFilter(quality = feedVersion.quality))
                } else {
                    channel
                }
            } else {
                channel
            }
        } else {
            channel
        }
        // VM-option data is re-read on every update, whether or not the filter changed.
        return updatedChannel.updateIntelliJExtension(installedTool)
    }

    override fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detectedToolInstance: DetectedToolInstance?,
        availableTools: AvailableTools,
    ): ToolInstance {
        // With a detection the feed tool is found only by product code; there is no fallback to
        // the stored tool id, so an unknown product code leaves the feed tool null.
        val feedToolWithVersions = if (detectedToolInstance != null) {
            findToolByProductCode(availableTools, detectedToolInstance.productInfo.productCode)
        } else {
            findToolByToolId(availableTools, toolInstance.tool.toolId)
        }

        // The tool is updated before the channel because updateIntelliJExtension derives the
        // default VM-options path from the updated tool.
        val tool = updateInstalledTool(toolInstance.tool, detectedToolInstance, feedToolWithVersions)
        val channel = updateChannel(
            channel = toolInstance.channel,
            detectedToolInstance = detectedToolInstance,
            feedToolWithVersions = feedToolWithVersions,
            installedTool = tool,
        )
        return toolInstance.copy(channel = channel, tool = tool)
    }

    private fun updateInstalledTool(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
    ): InstalledTool {

        // Install-specific fields (icon, build, launch paths) are taken from disk first; every
        // feed-based step below starts from this copy.
        val minimalToolUpdate = detectedToolInstance?.let { toolInstance ->
            updateToolFromProductInfo(installedTool, toolInstance)
        } ?: installedTool

        // Without a feed tool only the on-disk refresh is applied.
        if (feedToolWithVersions == null)
            return minimalToolUpdate

        // A new build number means the stored version, build and extension data may be stale, so
        // the tool is rebuilt as on first detection and everything stored is dropped.
        if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != installedTool.buildNumber) {
            // the detected build differs from the known one, so create the tool from scratch with the info from the feed
            return createInstalledTool(feedToolWithVersions, detectedToolInstance)
        }

        val feedVersion = if (detectedToolInstance != null)
            findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
        else findVersion(feedToolWithVersions.versions, installedTool)

        // An icon already held or just converted wins over the feed icon.
        val icon = minimalToolUpdate.icon ?: feedVersion?.icon
        // For tools whose properties were not detected, only the icon is filled in from the feed.
        if (!installedTool.propertiesDetected) {
            return minimalToolUpdate.copy(icon = icon)
        }

        val knownVersion = installedTool.versionName

        // The stored name is replaced by the feed name when the stored name exists in the feed. If
        // it is not in the feed, it is replaced only when it equals the detected product version;
        // otherwise the stored name is kept, and it is always kept when the feed version matches
        // or is missing.
        val version = if (feedVersion != null && feedVersion.name != knownVersion) {
            if (feedToolWithVersions.versions.firstOrNull { it.version.name == knownVersion } == null) {
                if (installedTool.versionName != detectedToolInstance?.productInfo?.version)
                    knownVersion
                else feedVersion.name
            } else feedVersion.name
        } else knownVersion

        // Builds are matched only against the detected build number; with no match the fields
        // derived below fall back to null and empty actions.
        val build = feedToolWithVersions.versions.flatMap { version ->
            version.builds.filter { build ->
                build.id == detectedToolInstance?.productInfo?.buildNumber
            }
        }.firstOrNull()

        // The stored major version is kept unless it is missing or the chosen version name
        // changed.
        val majorVersion = if (feedVersion != null) {
            if (installedTool.majorVersion == null || version != knownVersion) {
                feedVersion.majorVersion
            } else installedTool.majorVersion
        } else installedTool.majorVersion

        val feedDefaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories
        val customIntelliJProperties = installedTool.intellijExtension?.defaultConfigDirectories

        // Feed config directories are applied only when the stored tool had none, so directories
        // already set are never overwritten by the feed.
        val intelliJExtension = if (feedDefaultConfigDirectories != null && customIntelliJProperties == null) {
            minimalToolUpdate.intellijExtension?.copy(feedDefaultConfigDirectories)
                ?: IntelliJToolExtension(feedDefaultConfigDirectories)
        } else {
            minimalToolUpdate.intellijExtension
        }

        val application = feedToolWithVersions.tool.applicationType

        val itemAssociationsSupport = build?.fileAssociationsSupport

        val postInstall = build?.postInstall ?: AdditionalInstallAction()
        val preUninstall = build?.preUninstall ?: AdditionalInstallAction()

        val updatedInstalledTool = minimalToolUpdate.copy(
            icon = icon,
            versionName = version,
            majorVersion = majorVersion,
            applicationType = application,
            itemAssociationsSupport = itemAssociationsSupport,
            postInstall = postInstall,
            preUninstall = preUninstall,
        )

        // Every IntelliJToolExtension entry is replaced by the computed one, or it is appended
        // when absent; a null extension leaves the list untouched.
        return intelliJExtension?.let {
            if (updatedInstalledTool.extensions.any { it is IntelliJToolExtension }) {
                updatedInstalledTool.copy(extensions = updatedInstalledTool.extensions.map { existing ->
                    when (existing) {
                        is IntelliJToolExtension -> intelliJExtension
                        else -> existing
                    }
                })
            } else {
                updatedInstalledTool.copy(extensions = updatedInstalledTool.extensions + intelliJExtension)
            }
        } ?: updatedInstalledTool
    }

    private fun findVersion(versions: List<VersionWithBuilds>, productInfo: ProductInfo): AvailableVersion? {
        return findVersionByBuild(versions, productInfo.buildNumber, productInfo.version, productInfo.versionPrefix)
    }

    /**
     * Stored tools have no version prefix, so the last fallback in findVersionByBuild never
     * applies here.
     */
    private fun findVersion(versions: List<VersionWithBuilds>, installedTool: InstalledTool): AvailableVersion? {
        return findVersionByBuild(versions, installedTool.buildNumber, installedTool.versionName, null)
    }

    /**
     * Tries in order: a version that contains the build and has the same name, then any version
     * that contains the build, then any version with the same name, then the first whose name
     * starts with the prefix. Both lists are sorted by ascending quality order with a stable sort.
     * Example: if the build is in versions with orders 3 and 1 and neither name matches, the
     * order-1 version is returned. Returns null when every step fails.
     */
    private fun findVersionByBuild(
        versions: List<VersionWithBuilds>,
        buildNumber: BuildNumber,
        versionName: String?,
        versionPrefix: String?,
    ): AvailableVersion? {
        val toolVersions = versions.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = versions.filter {
            it.builds.any { buildInfo ->
                buildInfo.id == buildNumber
            }
        }.map { it.version }.sortedBy { it.quality.order }

        return toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName }
            ?: toolVersionsWithCorrectBuild.firstOrNull()
                ?: toolVersions.firstOrNull { it.name == versionName }
                ?: versionPrefix?.let {
                    toolVersions.firstOrNull { availableVersion ->
                        availableVersion.name.startsWith(it)
                    }
                }
    }

    /**
     * Tools without IntelliJ properties never match, and the first match in the map's iteration
     * order wins.
     */
    private fun findToolByProductCode(availableTools: AvailableTools, productCode: IntelliJProductCode): ToolWithVersions? {
        return availableTools.tools.values.firstOrNull { tool ->
            tool.tool.intelliJProperties?.productCode == productCode
        }
    }

    private fun findToolByToolId(availableTools: AvailableTools, toolId: ApplicationType): ToolWithVersions? {
        return availableTools.tools.values.firstOrNull { tool ->
            toolId == tool.tool.applicationType
        }
    }

    /**
     * Only icon, build number and launch paths change; each keeps its stored value when the
     * detection has no icon, the icon can't be converted, or no launch entry gives a path.
     */
    private fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ) : InstalledTool {
        val productInfo = detectedToolInstance.productInfo

        return installedTool.copy(
            icon = detectedToolInstance.iconPath?.let { iconPath ->
                imageManager.convert(iconPath) ?: installedTool.icon
            } ?: installedTool.icon,
            buildNumber = productInfo.buildNumber,
            launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { path ->
                relativeProductInfoPath.resolve(path.toPath())?.normalized()
            } ?: installedTool.launchCommand,
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { path ->
                relativeProductInfoPath.resolve(path.toPath())?.normalized()
            } ?: installedTool.javaPath,
        )
    }
}
