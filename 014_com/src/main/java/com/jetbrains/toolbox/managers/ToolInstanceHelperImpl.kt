/*
 * Matches an IDE installation found on disk against the feed of available tools and builds a
 * ToolInstance from it. It also refreshes existing instances from new detection data or from a
 * feed build. Detection first picks a feed tool with findTool, which checks vendor, then product
 * code, then flavors, then data directory name. findVersion then picks a feed version, and
 * createInstalledTool merges product info with that version and build. createChannel builds the
 * channel, and updateIntelliJExtension fills its IntelliJ extension from vm options files. The
 * update paths reuse these lookups: updateInstalledTool layers feed data over a minimal
 * product-info refresh, and updateChannel can only raise the quality filter before re-syncing the
 * channel extension.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.Flavor
import com.jetbrains.toolbox.getExpanded
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getDataLocation
import com.jetbrains.toolbox.intellij.vmoptions.getDefaultVmOptionsPath
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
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
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * os selects the product-info base path and whether detected tools keep a custom name. clock
 * stamps the install date of detected channels. fileSystem is only used to check whether a
 * channel's custom vm options file exists.
 */
class ToolInstanceHelperImpl(
    private val imageManager: ImageManager,
    private val clock: Clock,
    private val os: OS.Type,
    private val vmOptionsManager: VmOptionsManager,
    private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
    private val fileSystem: FileSystem,
) : ToolInstanceHelper {
    /**
     * Used with matches(), so the whole remaining string must be a dotted number with an optional
     * quality word. For example "2023.3" and "2023.3 EAP" match, while "Preview" has no digits and
     * does not match.
     */
    private val versionSuffixRegex: Regex = "\\d+(\\.\\d+)*( (EAP|RC|Patch|Preview|Canary|Beta))?".toRegex()

    /**
     * Launcher and Java paths from product info are resolved against this base and then
     * normalized. For example, on Mac "../MacOS/idea" becomes "Contents/Resources/../MacOS/idea"
     * and normalizes to "Contents/MacOS/idea". On Linux and Windows, "bin/idea.sh" resolves under
     * "." and normalizes to "bin/idea.sh".
     */
    private val relativeProductInfoPath =
        when (os) {
            OS.Type.Mac -> "Contents/Resources/"
            OS.Type.Linux, OS.Type.Windows -> "."
        }.toPath()

    /**
     * Group 1 is the leading letters of a data directory name, so "IntelliJIdea2023.3" yields
     * "IntelliJIdea". A name with any other character fails matchEntire, and baseName then falls
     * back to the whole name.
     */
    private val dataDirectoryNameRegex = Regex("([a-zA-Z]+)[0-9.]+")

    /**
     * Returns null when no feed tool matches. The installed tool is built before the channel
     * because the channel's IntelliJ extension reads the default vm options path from the
     * installed tool.
     */
    override suspend fun createToolInstanceFromDetected(
        detectedToolInstance: DetectedToolInstance,
        availableTools: AvailableTools,
    ): ToolInstance? {
        val toolWithVersions = findTool(availableTools, detectedToolInstance.productInfo)

        if (toolWithVersions == null) {
            Logger.warn("No matching available tool found for '${detectedToolInstance.installationDirectory}'")
            return null
        }

        val installedTool = createInstalledTool(toolWithVersions, detectedToolInstance)
        val channel = createChannel(detectedToolInstance, toolWithVersions, installedTool)
        return ToolInstance(channel, installedTool)
    }

    /**
     * The build is searched by exact id across every version of the tool, not only the chosen
     * version. When the build number is absent from the feed, every build-derived field of the
     * result falls back to null or to an empty AdditionalInstallAction.
     */
    private fun createInstalledTool(
        toolWithVersions: ToolWithVersions,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val version = findVersion(toolWithVersions.versions, detectedToolInstance.productInfo)
        val build = toolWithVersions.versions
            .flatMap { it.builds }
            .find { it.id == detectedToolInstance.productInfo.buildNumber }

        return createInstalledTool(detectedToolInstance, toolWithVersions.tool, version, build)
    }

    /**
     * The icon prefers the converted detected icon over the feed version icon. The version name
     * prefers the feed name over the product info version. The result is marked
     * propertiesDetected. An IntelliJToolExtension is added only for feed tools with
     * intelliJProperties, and its config directories may still be null without a matching build. A
     * null shell-launcher extension is dropped by listOfNotNull.
     */
    override fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo
        // Only the first launch entry of product info is used. A missing entry or launcher path
        // leaves launchCommand null.
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }

        return InstalledTool(
            applicationType = availableTool.applicationType,
            name = availableTool.name,
            icon = detectedToolInstance.iconPath?.let { imageManager.convert(it) } ?: version?.icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            buildNumber = productInfo.buildNumber,
            launchCommand = launchCommand,
            command = build?.embeddedClient?.let { it.command ?: launchCommand },
            supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() },
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            extensions = listOfNotNull(
                availableTool.takeIf { it.intelliJProperties != null }?.let {
                    IntelliJToolExtension(build?.intelliJProperties?.defaultConfigDirectories)
                },
                shellLaunchersExtensionFactory.createFrom(availableTool),
            ),
        )
    }

    /**
     * Without a matching feed version the channel gets a default UpdateFilter.
     * qualityFilterDetected marks the filter as derived from detection, which lets updateChannel
     * raise it later.
     */
    private suspend fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        feedToolWithVersions: ToolWithVersions,
        installedTool: InstalledTool,
    ): Channel {
        val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
        // `.app` name is not "cleaned" when parsing version number, so let's remove it.
        val appName = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
        val customName = if (os != OS.Type.Mac) {
            // We only keep the custom name for macOS tools.
            null
        } else if (feedToolWithVersions.tool.name == appName) {
            // Avoid using custom name for tools named like "AppCode.app".
            null
        } else {
            // Avoid using a custom name for tool versions like "PhpStorm 2023.3.app" and use name with spaces like
            // "Android Studio.app" and "IntelliJ IDEA Ultimate Preview.app".
            val maybeVersion = appName.removePrefix(feedToolWithVersions.tool.name + " ")
            // When appName does not start with the tool name, removePrefix leaves it unchanged.
            // "Android Studio" therefore fails the regex and is kept as the custom name. For
            // "IntelliJ IDEA Ultimate Preview" with tool "IntelliJ IDEA Ultimate", the leftover
            // "Preview" also fails, so the name is kept.
            appName.takeUnless { versionSuffixRegex.matches(maybeVersion) }
        }
        return updateIntelliJExtension(
            Channel(
                name = customName,
                updateFilter = feedVersion?.let { UpdateFilter(quality = it.quality) } ?: UpdateFilter(),
                installationDirectory = detectedToolInstance.installationDirectory,
                qualityFilterDetected = true,
                history = ChannelHistory(
                    source = InstallSource.Detected,
                    installDate = clock.now(),
                ),
            ),
            installedTool,
            feedToolWithVersions,
        )
    }

    /**
     * There are three outcomes. Channels of non-IntelliJ feed tools lose any IntelliJ extension.
     * Channels that already have one are returned untouched, so vm options are read only the first
     * time. Otherwise a new extension is appended.
     */
    private suspend fun updateIntelliJExtension(
        channel: Channel,
        installedTool: InstalledTool,
        feedToolWithVersions: ToolWithVersions,
    ): Channel {
        if (feedToolWithVersions.tool.intelliJProperties == null) {
            return channel.copy(extensions = channel.extensions.filterNot { it is IntelliJChannelExtension })
        }

        if (channel.extensions.any { it is IntelliJChannelExtension }) {
            return channel
        }

        // An existing custom vm options file takes priority over the installed tool's default
        // path. storeVmOptions is true only when no custom file exists. If neither path is
        // available, the provider is null and xmx and customDataDirectory stay null.
        val usesCustomVmOptions = fileSystem.exists(channel.getCustomVmOptionsPath())
        val customVmOptionsProvider = (
            if (usesCustomVmOptions) {
                channel.getCustomVmOptionsPath()
            } else {
                installedTool.getDefaultVmOptionsPath()
            }
            )?.let { vmOptionsManager.createProvider(it) }

        return channel.copy(
            extensions = channel.extensions + IntelliJChannelExtension(
                storeVmOptions = !usesCustomVmOptions,
                xmx = customVmOptionsProvider?.xmx?.value,
                customDataDirectory = customVmOptionsProvider?.getDataLocation(),
            ),
        )
    }

    /**
     * Without a feed tool the channel is returned as is, so even its IntelliJ extension is not
     * re-synced.
     */
    private suspend fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
        installedTool: InstalledTool,
    ): Channel {
        if (feedToolWithVersions == null) {
            return channel
        }

        var updatedChannel = channel

        // Update the channel quality filter.
        if (detectedToolInstance != null && channel.qualityFilterDetected) {
            val feedVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
            // The filter is only ever raised, never lowered. It changes when the feed version's
            // quality order is higher than the channel's current order, and only for filters that
            // were set by detection.
            if (feedVersion != null && feedVersion.quality.order > channel.updateFilter.quality.order) {
                updatedChannel = updatedChannel.copy(
                    updateFilter = UpdateFilter(quality = feedVersion.quality),
                )
            }
        }

        return updateIntelliJExtension(updatedChannel, installedTool, feedToolWithVersions)
    }

    /**
     * The ToolBuild is destructured into the feed version and build. With a detected instance,
     * icon, build number, launch and Java paths are first refreshed from product info. Without
     * one, the launch command is taken from the build. Feed values then overwrite the rest, and
     * propertiesDetected becomes false because the data now comes from the feed build.
     */
    override suspend fun updateToolFromToolBuildAndDetected(
        tool: InstalledTool,
        toolBuild: ToolBuild,
        detectedToolInstance: DetectedToolInstance?,
    ): InstalledTool {
        val (version, build) = toolBuild
        val updatedToolFromDetected = detectedToolInstance?.let {
            updateToolFromProductInfo(
                installedTool = tool,
                detectedToolInstance = it,
            )
        } ?: // Failed to obtain product info from detected, use build info.
            tool.copy(launchCommand = build.command)

        return updatedToolFromDetected.copy(
            icon = version.icon,
            versionName = version.name,
            majorVersion = version.majorVersion,
            buildNumber = build.id,
            command = build.embeddedClient?.let { it.command ?: updatedToolFromDetected.launchCommand },
            supportsRemoteDevelopment = build.supportsRemoteDevelopment,
            propertiesDetected = false,
            fileAssociationsSupport = build.fileAssociationsSupport,
            postInstall = build.postInstall,
            preUninstall = build.preUninstall,
        )
    }

    /**
     * With detection the feed tool is looked up by product info, otherwise by the stored
     * application type. updateChannel receives the tool as it was before this update, so any
     * default vm options path comes from the old tool.
     */
    override suspend fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detectedToolInstance: DetectedToolInstance?,
        availableTools: AvailableTools,
    ): ToolInstance {
        val feedToolWithVersions = if (detectedToolInstance != null) {
            findTool(availableTools, detectedToolInstance.productInfo)
        } else {
            findToolById(availableTools, toolInstance.tool.toolId)
        }
        val updatedTool = updateInstalledTool(toolInstance.tool, detectedToolInstance, feedToolWithVersions)
        val updatedChannel = updateChannel(toolInstance.channel, detectedToolInstance, feedToolWithVersions, toolInstance.tool)
        return toolInstance.copy(channel = updatedChannel, tool = updatedTool)
    }

    /**
     * The update falls through a fixed ladder. First comes a minimal product-info refresh, which
     * is all that is applied when the feed has no match. A changed build triggers a full rebuild
     * from the feed. Feed-identified tools get only icon and remote-development updates. Detected
     * tools get version names, config directories and build fields merged in.
     */
    private fun updateInstalledTool(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
    ): InstalledTool {
        // Initialize update with basic detected information like icon, build, and launch commands.
        val minimalToolUpdate = detectedToolInstance?.let {
            updateToolFromProductInfo(
                installedTool = installedTool,
                detectedToolInstance = it,
            )
        } ?: installedTool

        // Couldn't find the matching tool in the feed.
        if (feedToolWithVersions == null) {
            return minimalToolUpdate
        }

        // If the detected tool has a different build than the installed one, recreate it from the feed.
        if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != installedTool.buildNumber) {
            // A changed build means every feed-derived field is stale, so the tool is rebuilt the
            // same way detection builds it. Fields carried over from the old tool are discarded.
            return createInstalledTool(feedToolWithVersions, detectedToolInstance)
        }

        // Without detection, the stored build number and version name locate the version. No
        // prefix is used in this case.
        val feedVersion = if (detectedToolInstance != null) {
            findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
        } else {
            findVersion(feedToolWithVersions.versions, installedTool)
        }

        // The icon falls back in order: the detected or existing icon, then the matched feed
        // version's icon, then the stable version's icon.
        val updatedIcon = minimalToolUpdate.icon ?: feedVersion?.icon ?: feedToolWithVersions.stableVersionWithBuilds.version.icon

        // Detected tool instance is similar to one in feed, but does not have enough properties to update other fields.
        if (!installedTool.propertiesDetected && installedTool.supportsRemoteDevelopment != null) {
            // Update icon since it uses the one from the version.
            return minimalToolUpdate.copy(
                icon = updatedIcon,
            )
        }

        // We either have everything that can possibly be available,
        // or we have properties detected from the installation directory
        // but not enough to identify tool in the feed.
        val feedBuild = detectedToolInstance?.let { detected ->
            feedToolWithVersions.versions
                .flatMap { it.builds }
                .find { it.id == detected.productInfo.buildNumber }
        }

        // Reaching this point with propertiesDetected false means supportsRemoteDevelopment was
        // null. It is refilled from the feed build, which is itself null without a detected
        // instance.
        if (!installedTool.propertiesDetected) {
            // Since properties might have become outdated, let's fetch an
            // updated `supportsRemoteDevelopment` property.
            return minimalToolUpdate.copy(
                icon = updatedIcon,
                supportsRemoteDevelopment = feedBuild?.supportsRemoteDevelopment,
            )
        }

        val nameOfCurrentVersionInstalled = installedTool.versionName

        // If the version has been changed in detected properties or at build version pick, consider the tool is not
        // available in the feed.
        val updatedVersionName = if (feedVersion != null && feedVersion.name != nameOfCurrentVersionInstalled) {
            // Example: the installed name is "2023.3 EAP" and the feed match is "2023.3". If the
            // feed still lists "2023.3 EAP", the name becomes "2023.3". If it does not, a name
            // that differs from the detected product version was chosen elsewhere and is kept.
            // Otherwise the feed name wins.
            if (feedToolWithVersions.versions.any { it.version.name == nameOfCurrentVersionInstalled }) {
                feedVersion.name
            } else if (installedTool.versionName != detectedToolInstance?.productInfo?.version) {
                nameOfCurrentVersionInstalled
            } else {
                feedVersion.name
            }
        } else {
            nameOfCurrentVersionInstalled
        }

        // The stored major version is kept only when it exists and the version name did not
        // change. Otherwise the feed's value is taken, which may be null.
        val updatedMajorVersion = if (feedVersion != null) {
            if (installedTool.majorVersion != null && updatedVersionName == nameOfCurrentVersionInstalled) {
                installedTool.majorVersion
            } else {
                feedVersion.majorVersion
            }
        } else {
            installedTool.majorVersion
        }

        // Older versions of the tool may not have the default folders present in the feed,
        // in that case we somehow need to attach them to the tool.
        val feedDefaultConfigDirectories = feedBuild?.intelliJProperties?.defaultConfigDirectories
        val toolDefaultConfigDirectories = installedTool.intellijExtension?.defaultConfigDirectories
        // Config directories are backfilled only when the feed build has them and the tool lacks
        // them. In every other case the extension from the minimal update is kept unchanged, which
        // may be null.
        val updatedIntelliJExtension = if (feedDefaultConfigDirectories != null && toolDefaultConfigDirectories == null) {
            minimalToolUpdate.intellijExtension?.copy(
                defaultConfigDirectories = feedDefaultConfigDirectories,
            ) ?: IntelliJToolExtension(
                defaultConfigDirectories = feedDefaultConfigDirectories,
            )
        } else {
            minimalToolUpdate.intellijExtension
        }

        // The build-derived fields are reset from feedBuild. When no feed build matched, command,
        // remote development support and file associations become null, and the install actions
        // become empty.
        val updatedTool = minimalToolUpdate.copy(
            applicationType = feedToolWithVersions.tool.applicationType,
            icon = updatedIcon,
            versionName = updatedVersionName,
            majorVersion = updatedMajorVersion,
            command = feedBuild?.embeddedClient?.let { it.command ?: minimalToolUpdate.launchCommand },
            supportsRemoteDevelopment = feedBuild?.supportsRemoteDevelopment,
            fileAssociationsSupport = feedBuild?.fileAssociationsSupport,
            postInstall = feedBuild?.postInstall ?: AdditionalInstallAction(),
            preUninstall = feedBuild?.preUninstall ?: AdditionalInstallAction(),
        )

        // A null extension means the tool had none and the feed had no config directories to add,
        // so the extensions list is left unchanged.
        if (updatedIntelliJExtension == null) {
            return updatedTool
        }

        // Every existing IntelliJToolExtension entry is replaced by the updated one. If there is
        // none, the updated extension is appended.
        return if (updatedTool.extensions.any { it is IntelliJToolExtension }) {
            updatedTool.copy(
                extensions = updatedTool.extensions.map {
                    if (it is IntelliJToolExtension) {
                        updatedIntelliJExtension
                    } else {
                        it
                    }
                },
            )
        } else {
            updatedTool.copy(
                extensions = updatedTool.extensions + updatedIntelliJExtension,
            )
        }
    }

    private fun findVersion(
        versions: List<VersionWithBuilds>,
        productInfo: ProductInfo,
    ): AvailableVersion? = findVersion(versions, productInfo.buildNumber, productInfo.version, productInfo.versionPrefix)

    private fun findVersion(
        versions: List<VersionWithBuilds>,
        installedTool: InstalledTool,
    ): AvailableVersion? = findVersion(versions, installedTool.buildNumber, installedTool.versionName, null)

    /**
     * Versions are sorted by ascending quality order, and sortedBy keeps feed order among equal
     * orders. The lookup tries four steps in turn: a version containing the build whose name
     * matches, then the first version containing the build, then any version with the exact name,
     * then a name starting with versionPrefix. For example, with build 233.1 in "2023.3" (order 0)
     * and "2023.3 EAP" (order 2), the name "2023.3 EAP" picks the second, and an unknown name
     * picks "2023.3".
     */
    private fun findVersion(
        versions: List<VersionWithBuilds>,
        buildNumber: BuildNumber,
        versionName: String,
        versionPrefix: String?,
    ): AvailableVersion? {
        val toolVersions = versions.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = versions
            .filter { versionWithBuilds -> versionWithBuilds.builds.any { it.id == buildNumber } }
            .map { it.version }
            .sortedBy { it.quality.order }
        return toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName }
            ?: toolVersionsWithCorrectBuild.firstOrNull()
            ?: toolVersions.firstOrNull { it.name == versionName }
            ?: versionPrefix?.let { toolVersions.firstOrNull { it.name.startsWith(versionPrefix) } }
    }

    private fun findTool(
        availableTools: AvailableTools,
        productInfo: ProductInfo,
    ): ToolWithVersions? {
        // A vendor other than JetBrains must appear as a feed tool vendor id, compared
        // case-insensitively, or detection stops. Products with no vendor skip this check.
        val productVendor = productInfo.productVendor?.lowercase()
        if (productVendor != null && productVendor != "JetBrains".lowercase()) {
            val vendorEntry = availableTools.tools.values
                .find { entry -> entry.tool.vendor?.id?.lowercase() == productVendor }
            if (vendorEntry == null) {
                Logger.warn("Skipping detection of '${productInfo.name} ${productInfo.version}' because vendor '$productVendor' is not known")
                return null
            }
        }
        val productCode = productInfo.productCode
        val dataDirectoryName = productInfo.dataDirectoryName
        val entriesWithSameProductCode = availableTools.tools.values
            .filter { it.tool.intelliJProperties?.productCode?.let { code -> productCode == code } == true }
        // Tools whose flavor list is null get key -1 and win over any tool with a list, even an
        // empty one. Among equal keys, minByOrNull keeps the first entry. This tool is the
        // fallback for every later branch.
        val tool = entriesWithSameProductCode
            .minByOrNull { entry ->
                // Tools without flavors come first.
                entry.tool.intelliJProperties?.flavors?.size ?: -1
            }
            ?: return null

        fun toIdSet(flavors: Collection<Flavor>) = flavors.map { it.id }.toSet()

        // Build numbers at or above 241.0 count as flavored even with no flavors listed. They then
        // look for a feed tool whose flavor id set is empty.
        fun containsFlavors(productInfo: ProductInfo): Boolean =
            productInfo.flavors.isNotEmpty() || productInfo.buildNumber >= BuildNumber("241.0")

        // A single candidate is returned without checking flavors or the data directory name.
        if (entriesWithSameProductCode.size == 1) {
            return tool
        }
        if (containsFlavors(productInfo)) {
            // The comparison is on exact id sets, so a feed tool with a null flavor list never
            // matches here.
            val wantedFlavors = toIdSet(productInfo.flavors)
            //Let's try to find the matching tool by flavors
            val toolMatchingFlavors = entriesWithSameProductCode.find { toolWithVersions ->
                toolWithVersions.tool.intelliJProperties?.flavors?.let { toIdSet(it) } == wantedFlavors
            }
            if (toolMatchingFlavors != null) {
                return toolMatchingFlavors
            }
        }
        // Without a data directory name there is nothing else to compare, so the flavorless
        // default is used.
        if (dataDirectoryName == null) {
            return tool
        }

        Logger.debug("Multiple available tools match IntelliJ product code $productCode, using data directory name $dataDirectoryName to discriminate")

        fun baseName(dataDirectoryName: String): String {
            val wanted = dataDirectoryNameRegex.matchEntire(dataDirectoryName)?.groupValues?.get(1)
            return wanted ?: dataDirectoryName
        }

        // A candidate matches if any build in any of its versions has an expanded config directory
        // whose base name equals the base name of the detected data directory.
        val matchingDataDirectoryName = entriesWithSameProductCode.filter { tool ->
            tool.versions.flatMap { it.builds }.any { build ->
                baseName(dataDirectoryName) == build.intelliJProperties?.defaultConfigDirectories?.config?.getExpanded()?.name?.let { baseName(it) }
            }
        }

        // When several candidates match, the first in feed order wins. When none match, the
        // flavorless default is returned.
        val designatedSelection = matchingDataDirectoryName.firstOrNull()
        if (designatedSelection == null) {
            Logger.debug("No tools matching $dataDirectoryName, using first one (${tool.tool.applicationType} ${tool.tool.name})")
            return tool
        } else if (matchingDataDirectoryName.size == 1) {
            Logger.debug("The only tool matching $dataDirectoryName is ${designatedSelection.tool.applicationType} ${designatedSelection.tool.name}")
        } else {
            Logger.debug("Several tools are matching $dataDirectoryName, using first one ${designatedSelection.tool.applicationType} ${designatedSelection.tool.name}")
        }
        return designatedSelection
    }

    /**
     * Returns the first feed entry whose application type equals the stored tool id, or null if
     * none does.
     */
    private fun findToolById(availableTools: AvailableTools, toolId: ApplicationType): ToolWithVersions? =
        availableTools.tools.values.find {
            toolId == it.tool.applicationType
        }

    /**
     * Only icon, build number, launch command and Java path are refreshed. Each one keeps its
     * previous value when product info does not provide a new one.
     */
    private fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool {
        val productInfo = detectedToolInstance.productInfo

        return installedTool.copy(
            icon = detectedToolInstance.iconPath?.let { imageManager.convert(it) } ?: installedTool.icon,
            buildNumber = productInfo.buildNumber,
            launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
                ?: installedTool.launchCommand,
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
                ?: installedTool.javaPath,
        )
    }
}
