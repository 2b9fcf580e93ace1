/*
 * Builds and refreshes tool instances (an installed tool plus its channel) for IDE installations
 * found on disk, by matching their product info against the available-tools feed. For a new
 * detection, findToolByProductCode picks the feed tool, createInstalledTool fills the tool from
 * product info and the matching feed version and build, and createChannel derives the channel
 * name, update filter and IntelliJ channel extension. An existing instance follows the same path
 * through updateToolInstanceFromDetectedAndAvailable: fields are first refreshed from product info
 * and then reconciled with the feed. The tool is always built before the channel, because the
 * channel's VM options lookup reads the tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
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
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class ToolInstanceHelperImpl(
    private val imageManager: ImageManager,
    private val clock: Clock,
    private val os: OS.Type,
    private val vmOptionsManager: VmOptionsManager,
    private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
    private val fileSystem: FileSystem,
) : ToolInstanceHelper {
    /**
     * Matches a bare version with an optional quality word, e.g. "2023.2" or "2024.1 EAP".
     * createChannel uses it to tell whether a Mac bundle name is just the tool name plus a
     * version.
     */
    private val versionSuffixRegex = """\d+(\.\d+)*( (EAP|RC|Preview|Canary|Beta))?""".toRegex()

    /**
     * Launcher and Java paths from product info are resolved against this and then normalized. On
     * Mac a launcherPath of "../MacOS/foo" becomes "Contents/Resources/../MacOS/foo" and
     * normalizes to "Contents/MacOS/foo". On Windows and Linux the "." base drops out on
     * normalization.
     */
    private val relativeProductInfoPath: Path = when (os) {
        OS.Type.Mac -> """Contents/Resources/""".toPath()
        OS.Type.Windows, OS.Type.Linux -> """.""".toPath()
    }

    /**
     * Returns null when no feed tool carries the detected product code. The tool is created before
     * the channel because updateIntelliJExtension may take the default VM options path from the
     * tool.
     */
    override suspend fun createToolInstanceFromDetected(
        detectedToolInstance: DetectedToolInstance,
        availableTools: AvailableTools,
    ): ToolInstance? {
        val toolWithVersions = findToolByProductCode(
            availableTools,
            detectedToolInstance.productInfo.productCode,
            detectedToolInstance.productInfo.dataDirectoryName
        ) ?: return null
        val tool = createInstalledTool(
            toolWithVersions,
            detectedToolInstance
        )

        val channel = createChannel(
            detectedToolInstance,
            toolWithVersions,
            tool
        )
        return ToolInstance(channel, tool)
    }

    private fun createInstalledTool(
        toolWithVersions: ToolWithVersions,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val version = toolWithVersions.versions.findVersion(detectedToolInstance.productInfo)
        // The build is searched across all feed versions, not only the matched one. It is the
        // first build whose id equals the detected build number, or null if there is none.
        val build = toolWithVersions.versions.flatMap { it.builds }
            .filter { it.id == detectedToolInstance.productInfo.buildNumber }
            .firstOrNull()
        return createInstalledTool(detectedToolInstance, toolWithVersions.tool, version, build)
    }

    override fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo
        // Uses the converted on-disk icon. It falls back to the feed version icon when there is no
        // icon path or the conversion yields null.
        val icon = detectedToolInstance.iconPath?.let { imageManager.convert(it) ?: version?.icon } ?: version?.icon

        // Only the first launch entry of the product info is used, for both the launcher and the
        // Java path.
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let {
            relativeProductInfoPath.resolve(it.toPath())
        }?.normalized()

        // The embedded client command falls back to launchCommand when the feed build declares an
        // embedded client without its own command; it is null when no build matched. listOfNotNull
        // drops the shell launchers extension when the factory returns null.
        return InstalledTool(
            applicationType = availableTool.applicationType,
            name = availableTool.name,
            icon = icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion ?: null,
            buildNumber = productInfo.buildNumber,
            launchCommand = launchCommand,
            embeddedClientLauncherCommand = build?.embeddedClient?.let { it.command ?: launchCommand },
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let {
                relativeProductInfoPath.resolve(it.toPath())
            }?.normalized(),
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            extensions = listOfNotNull (
                IntelliJToolExtension(defaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories),
                shellLaunchersExtensionFactory.createFrom(availableTool))
        )
    }

    private suspend fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        feedToolWithVersions: ToolWithVersions,
        installedTool: InstalledTool
    ): Channel {
        val feedVersion = feedToolWithVersions.versions.findVersion(detectedToolInstance.productInfo)
        // The Mac bundle suffix is removed so that "Foo.app" compares equal to a tool named "Foo".
        val name = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
        // Only Mac yields a channel name. With tool name "Foo", the directory "Foo 2023.2.app"
        // leaves the rest "2023.2", which matches the regex, so the name is null. "Foo Work.app"
        // leaves "Work", which does not match, so the channel is named "Foo Work".
        val channelName = when (os) {
            OS.Type.Mac -> {
                if (feedToolWithVersions.tool.name == name) null
                else {
                    val rest = name.removePrefix(feedToolWithVersions.tool.name + " ")
                    if (versionSuffixRegex.matches(rest)) null else name
                }
            }
            else -> null
        }
        // The filter takes the quality of the matched feed version. Without a match, the
        // UpdateFilter defaults apply.
        val updateFilter = if (feedVersion != null) {
            UpdateFilter(quality = feedVersion.quality)
        } else {
            UpdateFilter()
        }
        // The channel starts with an empty IntelliJChannelExtension, which updateIntelliJExtension
        // then fills or removes.
        return Channel(
            name = channelName,
            updateFilter = updateFilter,
            location = detectedToolInstance.installationDirectory,
            isDetected = true,
            history = ChannelHistory(
                installSource = InstallSource.Detected,
                initialInstalledOn = clock.now()
            ),
            extensions = listOf(IntelliJChannelExtension()),
        ).updateIntelliJExtension(installedTool, feedToolWithVersions)
    }

    /**
     * Removes every IntelliJChannelExtension when the feed tool is unknown or has no
     * intelliJProperties. Otherwise it reads VM options from the custom file if that exists on
     * disk, else from the tool's default path. If the path is null, xmx and dataLocation become
     * null.
     */
    private suspend fun Channel.updateIntelliJExtension(
        installedTool: InstalledTool,
        feedToolWithVersions: ToolWithVersions?
    ): Channel {
        feedToolWithVersions?.tool?.intelliJProperties ?: return copy(
            extensions = extensions.filterNot { it is IntelliJChannelExtension }
        )
        val useCustomVmOptions = fileSystem.exists(getCustomVmOptionsPath())
        val path = if (useCustomVmOptions) getCustomVmOptionsPath() else installedTool.getDefaultVmOptionsPath()

        val vmOptionsProvider = path?.let { vmOptionsManager.createProvider(it) }
        val updateExtension = { extension: IntelliJChannelExtension ->
            extension.copy(
                defaultVmOptionsLocation = !useCustomVmOptions,
                xmx = vmOptionsProvider?.xmx?.value,
                dataLocation = vmOptionsProvider?.getDataLocation()
            )
        }

        // Every IntelliJChannelExtension present is updated in place; if there is none, a freshly
        // filled one is appended.
        return if (extensions.any { it is IntelliJChannelExtension }) copy(
            extensions = extensions.map {
                if (it is IntelliJChannelExtension) updateExtension(it) else it
            }
        ) else copy(extensions = extensions + updateExtension(IntelliJChannelExtension()))
    }

    /**
     * Only raises the quality filter, and only when there is a detected instance, a feed tool and
     * the qualityFilterDetected flag is set. A feed version with order 2 replaces a filter of
     * order 1, while an equal or lower order keeps the channel unchanged.
     */
    private suspend fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
        installedTool: InstalledTool
    ): Channel {
        val updatedChannel =
            if (detectedToolInstance != null && feedToolWithVersions != null && channel.qualityFilterDetected) {
                val feedVersion =
                    feedToolWithVersions.versions.findVersion(detectedToolInstance.productInfo)
                if (feedVersion != null && feedVersion.quality.order > channel.updateFilter.quality.order) {
                    channel.copy(updateFilter = UpdateFilter(quality = feedVersion.quality))
                } else channel
            } else channel
        return updatedChannel.updateIntelliJExtension(installedTool, feedToolWithVersions)
    }


    override suspend fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detectedToolInstance: DetectedToolInstance?,
        availableTools: AvailableTools,
    ): ToolInstance? {
        //Look up the feed tool by the detected product code when there is a detected instance,
        //otherwise by the tool id
        val feedToolWithVersions =
            if (detectedToolInstance != null) {
                findToolByProductCode(availableTools, detectedToolInstance.productInfo.productCode, detectedToolInstance.productInfo.dataDirectoryName)
            } else {
                findToolById(availableTools, toolInstance.tool.toolId)
            }
        // The tool is updated first because updateChannel passes the updated tool to the VM
        // options lookup.
        val updatedTool = toolInstance.tool.updateInstalledTool(
            detectedToolInstance,
            feedToolWithVersions
        )
        val updatedChannel = updateChannel(
            toolInstance.channel,
            detectedToolInstance,
            feedToolWithVersions,
            updatedTool
        )
        return toolInstance.copy(
            channel = updatedChannel,
            tool = updatedTool
        )
    }

    private fun InstalledTool.updateInstalledTool(
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?
    ): InstalledTool {
        // Without a detected instance, the tool passes through unchanged as the baseline for later
        // steps.
        val minimalToolUpdate =
            detectedToolInstance?.let { detectedInstance ->
                updateToolFromProductInfo(
                    this,
                    detectedInstance
                )
            } ?: this
        if (feedToolWithVersions == null) return minimalToolUpdate
        //The detected build differs from the installed one: rebuild the installed tool from the feed
        if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != buildNumber) {
            // A changed build discards the existing record entirely, including the minimal update,
            // and rebuilds it from detection plus feed as for a new instance.
            return createInstalledTool(
                feedToolWithVersions,
                detectedToolInstance
            )
        }
        // Without a detected instance, the lookup uses the stored build number and version name,
        // with no prefix fallback.
        val feedVersion =
            if (detectedToolInstance != null) {
                feedToolWithVersions.versions.findVersion(detectedToolInstance.productInfo)
            } else {
                feedToolWithVersions.versions.findVersion(this)
            }
        // Icon priority is the refreshed icon, then the matched feed version icon, then the icon
        // of the feed's stable version.
        val icon =
            minimalToolUpdate.icon
                ?: feedVersion?.icon
                ?: feedToolWithVersions.stableVersionWithBuilds.version.icon
        // Tools whose properties were not detected only get their icon refreshed; none of the
        // feed-derived fields below apply.
        if (!propertiesDetected) return minimalToolUpdate.copy(icon = icon)


        val knownVersionName = versionName
        // With a known name "2023.2" and a matched feed name "2023.2.1": if "2023.2" is itself a
        // feed version name, the feed name wins. Otherwise the known name is kept unless it equals
        // the detected product version, in which case the feed name wins.
        val consistentVersionName =
            if (feedVersion != null && feedVersion.name != knownVersionName) {
                val knownVersionExistsInFeed =
                    feedToolWithVersions.versions.any { it.version.name == knownVersionName }
                when {
                    knownVersionExistsInFeed -> feedVersion.name
                    versionName != detectedToolInstance?.productInfo?.version -> knownVersionName
                    else -> feedVersion.name
                }
            } else knownVersionName
        // The build is looked up only when there is a detected instance; it is null otherwise,
        // which resets the build-derived fields below to defaults.
        val buildVersion: AvailableBuild? = if (detectedToolInstance?.productInfo?.buildNumber != null) {
            feedToolWithVersions.versions.flatMap { it.builds }
                .filter { it.id == detectedToolInstance.productInfo.buildNumber }
                .firstOrNull()
        } else {
            null
        }

        // An existing major version is kept only while the version name stays the same; otherwise
        // the feed version's value is used. Without a feed version, the existing value is kept.
        val consistentMajorVersion =
            if (feedVersion != null) {
                if (this.majorVersion != null && consistentVersionName == knownVersionName) this.majorVersion
                else feedVersion.majorVersion
            } else this.majorVersion
        val feedDefaultConfigDirectories = buildVersion?.intelliJProperties?.defaultConfigDirectories
        val toolDefaultConfigDirectories = this.intellijExtension?.defaultConfigDirectories

        // Feed config directories are filled in only when the tool had none before and the feed
        // build provides some. In every other case the existing extension, possibly null, is kept.
        val updatedExtension =
            when {
                feedDefaultConfigDirectories == null || toolDefaultConfigDirectories != null ->  minimalToolUpdate.intellijExtension
                else -> {
                    //The feed has default config directories that the tool does not know yet: add them now
                    val intellijExtension = minimalToolUpdate.intellijExtension
                    intellijExtension?.copy(defaultConfigDirectories = feedDefaultConfigDirectories)
                        ?: IntelliJToolExtension(feedDefaultConfigDirectories)
                }
            }

        // File associations and the install actions are overwritten from the matched build, or
        // reset to defaults when no build matched. A non-null extension replaces every
        // IntelliJToolExtension in the list, or is appended if none is present.
        return minimalToolUpdate.copy(
            applicationType = feedToolWithVersions.tool.applicationType,
            icon = icon,
            versionName = consistentVersionName,
            majorVersion = consistentMajorVersion,
            fileAssociationsSupport = buildVersion?.fileAssociationsSupport,
            postInstall = buildVersion?.postInstall ?: AdditionalInstallAction(),
            preUninstall = buildVersion?.preUninstall ?: AdditionalInstallAction(),
        ).let { updatedTool ->
            if (updatedExtension == null) updatedTool
            else updatedTool.copy(extensions = updatedTool.extensions.takeIf { it.any { it is IntelliJToolExtension } }
                ?.map { it.takeIf { it !is IntelliJToolExtension } ?: updatedExtension }
                ?: updatedTool.extensions + updatedExtension)
        }
    }

    private fun List<VersionWithBuilds>.findVersion(productInfo: ProductInfo): AvailableVersion? {
        return findVersion(
            productInfo.buildNumber,
            productInfo.version,
            productInfo.versionPrefix
        )
    }

    /**
     * Passes no prefix, so a stored tool never matches a feed version by name prefix.
     */
    private fun List<VersionWithBuilds>.findVersion(installedTool: InstalledTool): AvailableVersion? {
        return findVersion(
            installedTool.buildNumber,
            installedTool.versionName,
            null
        )
    }

    /**
     * Lookup order: versions containing the build, ranked by ascending quality order, preferring a
     * name match; then any version with the exact name; then the first whose name starts with the
     * prefix. If "2024.1" (order 2) and "2024.1 EAP" (order 1) share the build, versionName
     * "2024.1" picks the first and a null name picks the second.
     */
    private fun List<VersionWithBuilds>.findVersion(
        buildNumber: BuildNumber,
        versionName: String?,
        versionPrefix: String?
    ): AvailableVersion? {

        //If several available versions share the same build number, prefer a version with matching name
        val toolVersions = this.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = this.filter { toolVersion ->
            toolVersion.builds.any { it.id == buildNumber }
        }.map { it.version }.sortedBy { it.quality.order }
        val buildMatchedVersion =
            toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName } ?: toolVersionsWithCorrectBuild.firstOrNull()

        return buildMatchedVersion ?: toolVersions.firstOrNull { it.name == versionName } ?: versionPrefix?.let { prefix ->
            toolVersions.firstOrNull { it.name.startsWith(prefix) }
        }
    }

    /**
     * Returns null when no feed tool has the product code. It returns the first match when there
     * is exactly one or no data directory name. Otherwise it prefers a tool with a build whose
     * expanded default config directory has the same base name, for example "Foo2023.2" against
     * "Foo2024.1", both giving "Foo".
     */
    private fun findToolByProductCode(
        availableTools: AvailableTools,
        productCode: IntelliJProductCode,
        dataDirectoryName: String?
    ): ToolWithVersions? {
        val matchingTools = availableTools.tools.values
            .filter { productCode == it.tool.intelliJProperties?.productCode }

        val firstMatchingTool = matchingTools.firstOrNull() ?: return null
        if (matchingTools.size == 1) return firstMatchingTool
        if (dataDirectoryName == null) return firstMatchingTool

        Logger.debug("Multiple available tools match IntelliJ product code ${productCode}, using data directory name $dataDirectoryName to discriminate")

        val toolsMatchingDataDirectoryName = matchingTools.filter { tool ->
            tool.versions.flatMap { it.builds }
                .any {
                    val defaultDataDirectory = it.intelliJProperties?.defaultConfigDirectories?.config?.getExpanded()
                    dataDirectoryName.baseName() == defaultDataDirectory?.name?.baseName()
                }
        }

        // When no candidate matches by data directory, the first product-code match is still
        // returned rather than null.
        val toolMatchingDataDirectoryName = toolsMatchingDataDirectoryName.firstOrNull() ?: run {
            Logger.debug("No tools matching $dataDirectoryName, using first one (${firstMatchingTool.tool.applicationType} ${firstMatchingTool.tool.name})")
            return firstMatchingTool
        }

        if (toolsMatchingDataDirectoryName.size == 1) {
            Logger.debug("The only tool matching $dataDirectoryName is ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
        } else {
            Logger.debug("Several tools are matching $dataDirectoryName, using first one ${toolMatchingDataDirectoryName.tool.applicationType} ${toolMatchingDataDirectoryName.tool.name}")
        }

        return toolMatchingDataDirectoryName
    }

    /**
     * The whole string must be letters followed by at least one digit or dot. "Foo2023.2" gives
     * "Foo", while "Foo" or "Foo-2023" fail to match and are returned unchanged.
     */
    private val dataDirectoryNameRegex = """([a-zA-Z]+)[0-9.]+""".toRegex()
    private fun String.baseName(): String {
        return dataDirectoryNameRegex.matchEntire(this)?.groupValues?.get(1) ?: this
    }
    /**
     * Returns the first feed tool whose application type equals the id, or null.
     */
    private fun findToolById(availableTools: AvailableTools, toolId: ApplicationType): ToolWithVersions? {
        return availableTools.tools.values.find { toolId == it.tool.applicationType }
    }

    /**
     * The build number is always taken from product info. The icon, launcher and Java path keep
     * their stored values when product info has no launch entry, or no path, or the icon
     * conversion yields null. Extensions and version fields are left untouched.
     */
    private fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool {
        val productInfo = detectedToolInstance.productInfo
        val icon = detectedToolInstance.iconPath?.let { imageManager.convert(it) } ?: installedTool.icon
        val buildNumber = productInfo.buildNumber
        val launchCommand = productInfo.launch.firstOrNull()?.launcherPath?.let {
            relativeProductInfoPath.resolve(it.toPath())?.normalized() ?: installedTool.launchCommand
        } ?: installedTool.launchCommand
        val javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.let {
            relativeProductInfoPath.resolve(it.toPath())?.normalized() ?: installedTool.javaPath
        } ?: installedTool.javaPath
        return installedTool.copy(
            icon = icon,
            buildNumber = buildNumber,
            launchCommand = launchCommand,
            javaPath = javaPath
        )
    }
}
