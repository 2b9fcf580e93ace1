/*
 * Turns IDE installations found on disk into tool instances by matching them against the
 * available-tools feed, and refreshes stored instances when detection results or the feed change.
 * Product-specific work goes to the first ToolProductHandler whose supports accepts the detected
 * product info. This class then layers feed data (version, build, ordinal build number, revision
 * info) and extensions (shell launchers, embedded client, Linux window class, IntelliJ VM options)
 * on top. Creation runs createToolInstanceFromDetected, findTool, createInstalledTool,
 * createChannel; updates run through updateInstalledTool and updateChannel, and every version
 * match goes through the findVersion overloads. The class keeps no mutable state and returns new
 * copies.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopFileChannelExtension
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.BuildMapper
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getDefaultVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.CanChangeInstallationOnDetected
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.LinuxToolExtension
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Handler order matters. Every lookup picks the first handler whose supports accepts the product
 * info. createInstalledTool and updateToolFromProductInfo throw IllegalStateException when no
 * handler matches, while findTool(detected) returns null instead.
 */
class ToolInstanceHelperImpl(
    private val clock: Clock,
    private val os: Os,
    private val vmOptionsManager: VmOptionsManager,
    private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper,
    private val applicationInfoService: ApplicationInfoService,
    private val handlers: List<ToolProductHandler>,
    private val availableToolsFacade: AvailableToolsFacade,
) : ToolInstanceHelper {

    /**
     * Matches a bare version suffix such as "2024.1", "2023.3.2 RC" or "2024.1 EAP", but not free
     * text like "Work". createChannel uses it on macOS to tell a versioned bundle name from a
     * user-chosen one.
     */
    private val versionSuffixRegex = Regex("\\d+(\\.\\d+)*( (EAP|RC|Patch|Preview|Canary|Beta))?")

    /**
     * Returns null after a warning when no handler finds a feed tool for the installation. The
     * installed tool is built before the channel because createChannel needs it to resolve default
     * VM options.
     */
    override suspend fun createToolInstanceFromDetected(detectedToolInstance: DetectedToolInstance): ToolInstance? {
        val toolWithVersions = findTool(detectedToolInstance) ?: run {
            Logger.warn("No matching available tool found for '${detectedToolInstance.installationDirectory}'")
            return null
        }

        return createInstalledTool(toolWithVersions, detectedToolInstance).let { installedTool ->
            val channel = createChannel(detectedToolInstance, toolWithVersions, installedTool)
            ToolInstance(channel, installedTool)
        }
    }

    private suspend fun createInstalledTool(
        toolWithVersions: ToolWithVersions,
        detectedToolInstance: DetectedToolInstance
    ): InstalledTool {
        // The version is matched by build number first and by name after that; see findVersion for
        // the full precedence.
        val version = findVersion(toolWithVersions.versions, detectedToolInstance.productInfo)
        // Takes the first feed build, across all versions, whose id equals the detected build
        // number. It stays null when the feed does not list that build, and the later steps then
        // skip build-derived data.
        val build = toolWithVersions.versions
            .flatMap { it.builds.filter { build -> build.id == detectedToolInstance.productInfo.buildNumber } }
            .firstOrNull()
        return createInstalledTool(detectedToolInstance, toolWithVersions.tool, version, build)
    }

    /**
     * The handler builds the product-specific base tool. This method then adds the ordinal build
     * number, the revision info and the extensions.
     */
    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool {
        val installedToolBuilder = handlers.find { it.supports(detectedToolInstance.productInfo) }?.createInstalledTool(
            detectedToolInstance,
            availableTool,
            version,
            build
        ) ?: throw IllegalStateException("No ToolProductHandler for product info: ${detectedToolInstance.productInfo}")

        // Ordinal numbers are keyed by the feed tool's id plus the detected build number, not by
        // any value the handler set.
        val ordinalBuildNumber =
            buildMapper.getOrdinalBuildNumber(availableTool.toolId, detectedToolInstance.productInfo.buildNumber)

        var installedTool = installedToolBuilder.copy(
            ordinalBuildNumber = ordinalBuildNumber,
            //@formatter:off
            revisionInfo = build?.revisionInfo, //@formatter:on
        )

        // Up to three extensions are built here, and listOfNotNull drops the missing ones. The
        // first comes from shell launchers. The second is a client extension, built only when the
        // feed build has an embedded client; its command falls back to the tool's default launch
        // command. The third is a Linux window class, taken from the detected launch entries first
        // and from the feed build second.
        val extensions = listOfNotNull(
            shellLaunchersExtensionFactory.createFrom(availableTool),
            build?.embeddedClient?.let { embeddedClient ->
                val command = embeddedClient.command ?: installedTool.launchCommandDefault
                ClientToolExtension(command)
            },
            getStartupWmClass(detectedToolInstance.productInfo)?.let { LinuxToolExtension(it) } ?: build?.startupWmClass?.let {
                LinuxToolExtension(
                    it
                )
            },
        )

        // The new extensions are appended after any the handler already set. When none were
        // produced, the handler's tool is returned unchanged apart from the fields set above.
        if (extensions.isNotEmpty()) {
            installedTool = installedTool.copy(extensions = installedTool.extensions + extensions)
        }

        return installedTool
    }

    private suspend fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        feedToolWithVersions: ToolWithVersions,
        installedTool: InstalledTool
    ): Channel {
        val availableVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
        // A macOS bundle name such as "IntelliJ IDEA 2024.1.app" becomes "IntelliJ IDEA 2024.1"
        // before it is compared with the feed tool name.
        val name = detectedToolInstance.installationDirectory.name.removeSuffix(".app")

        //@formatter:off
        val channelName = when (os) {
            // Example for tool name "IntelliJ IDEA": with "IntelliJ IDEA 2024.1 EAP", the suffix
            // "2024.1 EAP" matches the regex, so there is no custom name. With "IntelliJ IDEA
            // Work", the suffix "Work" fails, so the full name becomes the custom name. A name
            // without the tool-name prefix is tested whole. Other OSes never get a custom name.
            Os.Mac ->
                if (feedToolWithVersions.tool.name == name) null else {
                    val suffix = name.removePrefix(feedToolWithVersions.tool.name + " ")

                    if (versionSuffixRegex.matches(suffix)) null else name
                }
            else -> null
        } //@formatter:on

        // The update filter starts at the matched version's quality, or the default filter when no
        // version matched. qualityFilterDetected lets updateChannel raise the filter later. A
        // detected .desktop file is kept as a channel extension.
        return Channel(
            customName = channelName,
            updateFilter = availableVersion?.let { UpdateFilter(quality = it.quality) } ?: UpdateFilter(),
            installationDirectory = detectedToolInstance.installationDirectory,
            qualityFilterDetected = true,
            history = ChannelHistory(
                source = InstallSource.Detected,
                installedAt = clock.now()
            ),
            extensions = listOfNotNull(detectedToolInstance.desktopFile?.let { DotDesktopFileChannelExtension(it) }),
        ).updateIntelliJExtension(installedTool, feedToolWithVersions)
    }

    /**
     * When the feed tool has no IntelliJ properties, any IntelliJ channel extension is removed.
     * Otherwise one is added only if it is missing, and an existing one is left untouched.
     */
    private suspend fun Channel.updateIntelliJExtension(
        installedTool: InstalledTool,
        feedToolWithVersions: ToolWithVersions
    ): Channel {
        if (feedToolWithVersions.tool.intelliJProperties == null) {
            return copy(extensions = extensions.filter { it !is IntelliJChannelExtension })
        } else if (!extensions.any { it is IntelliJChannelExtension }) {
            // A custom VM options file takes priority when it exists; otherwise the installed
            // tool's default path is used. That default may be null, which yields no provider.
            val useDefaultVmOptions = !fileSystem.exists(getCustomVmOptionsPath())
            val vmOptionsPath = if (useDefaultVmOptions) installedTool.getDefaultVmOptionsPath() else getCustomVmOptionsPath()
            val provider = vmOptionsPath?.let { vmOptionsManager.createProvider(it) }

            // Without a provider, xmx is null and the directories fall back to an empty
            // IDEDirectories.
            return copy(
                extensions = extensions + IntelliJChannelExtension(
                    defaultVmOptionsLocation = useDefaultVmOptions,
                    xmx = provider?.xmx?.value,
                    ideDirectories = provider?.let { it.getIDEDirectories() } ?: IDEDirectories()
                )
            )
        }

        return this
    }

    /**
     * The channel is returned untouched when the feed has no matching tool. Otherwise the quality
     * filter can only rise, and only for detected instances whose filter came from detection.
     * Example: a stored filter of order 1 and a matched version of order 2 switch the filter to
     * the version's quality, while an equal or lower order keeps it.
     */
    private suspend fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
        installedTool: InstalledTool
    ): Channel {
        if (feedToolWithVersions == null)
            return channel

        return channel.run {
            if (detectedToolInstance != null && qualityFilterDetected) {
                val availableVersion = findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
                if (availableVersion != null && availableVersion.quality.order > updateFilter.quality.order) {
                    copy(updateFilter = UpdateFilter(quality = availableVersion.quality))
                } else this
            } else this
        }.updateIntelliJExtension(installedTool, feedToolWithVersions)
    }

    /**
     * The tool is first refreshed from detection through its handler or, without detection, gets
     * the feed build's launch command. Identity, version and build fields are then overwritten
     * from toolBuild, and propertiesDetected is reset to false.
     */
    override suspend fun updateToolFromToolBuildAndDetected(
        tool: InstalledTool,
        toolBuild: ToolBuild,
        detectedToolInstance: DetectedToolInstance?
    ): InstalledTool =
        with(toolBuild) {
            val toolFromDetected = detectedToolInstance?.let { updateToolFromProductInfo(tool, it) }
                ?: tool.copy(launchCommandDefault = build.command)

            // A release date already on the tool wins. Otherwise the feed's licensing date is
            // parsed as an ISO date such as "2024-04-04", and an empty date string is skipped
            // rather than parsed.
            toolFromDetected
                .copy(
                    //@formatter:off
                    toolId = toolBuild.tool.toolId,
                    toolName = toolBuild.tool.name,
                    icon = version.icon,
                    versionName = version.name,
                    majorVersion = version.majorVersion,
                    majorVersionReleaseDate = toolFromDetected.majorVersionReleaseDate ?: version.licensing?.releaseDate?.takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                    buildNumber = build.id,
                    ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(tool.toolId, build.id),
                    revisionInfo = build.revisionInfo,
                    supportsRemoteDevelopment = build.supportsRemoteDevelopment,
                    propertiesDetected = false,
                    fileAssociationsSupport = build.fileAssociationsSupport,
                    postInstall = build.postInstall,
                    preUninstall = build.preUninstall, //@formatter:on
                ).run {
                    // Uses the feed's embedded client command or, failing that, the default launch
                    // command. It is null when the build has no embedded client.
                    val embeddedClientCommand = build.embeddedClient?.let { embeddedClient ->
                        embeddedClient.command ?: launchCommandDefault
                    }

                    // An existing ClientToolExtension is replaced in place; otherwise one is
                    // appended. Either way the tool ends up with a client extension carrying
                    // embeddedClientCommand, even when that command is null.
                    if (extensions.any { it is ClientToolExtension })
                        if (extensions.none { it is ClientToolExtension })
                            copy(extensions = extensions + listOfNotNull(ClientToolExtension(embeddedClientCommand)))
                        else {
                            copy(extensions = extensions.mapNotNull {
                                when {
                                    it is ClientToolExtension -> ClientToolExtension(embeddedClientCommand)
                                    else -> it
                                }
                            })
                        }
                    else
                        copy(extensions = extensions + ClientToolExtension(embeddedClientCommand))
                }
        }

    /**
     * With a detection result, the feed tool is found through the matching handler; without one,
     * it is found by the stored tool id.
     */
    override suspend fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        detectedToolInstance: DetectedToolInstance?,
    ): ToolInstance {
        val feedToolWithVersions =
            if (detectedToolInstance != null) findTool(detectedToolInstance) else findTool(toolInstance.tool.toolId)

        val updatedTool = updateInstalledTool(toolInstance.tool, detectedToolInstance, feedToolWithVersions)
        // updateChannel receives the tool as stored before this update, so default VM options
        // resolve against the previous installed tool.
        val updatedChannel = updateChannel(toolInstance.channel, detectedToolInstance, feedToolWithVersions, toolInstance.tool)

        return toolInstance.copy(
            channel = updatedChannel,
            tool = updatedTool,
        )
    }

    /**
     * Works down a ladder of early returns, and each later stage uses more feed data. The steps
     * are: detection only; a full rebuild on a build change; an icon-only refresh; filling missing
     * feed fields for undetected properties; and finally a full merge of version, build and
     * extension data.
     */
    private suspend fun updateInstalledTool(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance?,
        feedToolWithVersions: ToolWithVersions?,
    ): InstalledTool {
        // Refreshes from detection through the handler. The result is the base that every later
        // branch copies.
        val minimalToolUpdate = detectedToolInstance?.let { updateToolFromProductInfo(installedTool, it) } ?: installedTool

        if (feedToolWithVersions == null)
            return minimalToolUpdate

        // A different detected build invalidates the stored build-specific fields, so the tool is
        // rebuilt from the feed as on first detection.
        if (detectedToolInstance != null && detectedToolInstance.productInfo.buildNumber != installedTool.buildNumber)
            return createInstalledTool(feedToolWithVersions, detectedToolInstance)

        // Without detection, matching uses the stored build and version name and has no prefix
        // fallback.
        val availableVersion =
            if (detectedToolInstance != null) findVersion(feedToolWithVersions.versions, detectedToolInstance.productInfo)
            else findVersion(feedToolWithVersions.versions, installedTool)
        // Icon precedence runs from the tool's own icon, to the matched version's icon, to the
        // feed's stable version icon.
        val icon = minimalToolUpdate.icon ?: availableVersion?.icon ?: feedToolWithVersions.stableVersionWithBuilds.version.icon

        // Tools whose properties were not detected and whose remote-development support is already
        // known only get their icon refreshed.
        if (!installedTool.propertiesDetected && installedTool.supportsRemoteDevelopment != null)
            return minimalToolUpdate.copy(icon = icon)

        // The feed build is looked up by the stored build number, which equals the detected one
        // here.
        val availableBuild = feedToolWithVersions.versions.flatMap { it.builds }.find { it.id == installedTool.buildNumber }
        val availableTool = feedToolWithVersions.tool

        // For tools whose properties were not detected, only the gaps are filled.
        // Remote-development support comes from the feed build, the release date is kept if set,
        // and a feed sales code replaces the stored one.
        if (!installedTool.propertiesDetected)
            return minimalToolUpdate.copy(
                //@formatter:off
                icon = icon,
                supportsRemoteDevelopment = availableBuild?.supportsRemoteDevelopment,
                majorVersionReleaseDate = installedTool.majorVersionReleaseDate ?: availableVersion?.licensing?.releaseDate?.takeIf { it.isNotEmpty() }?.let(LocalDate::parse),
                salesCode = availableVersion?.licensing?.salesCode ?: minimalToolUpdate.salesCode, //@formatter:on
            )

        // The stored name switches to the feed's name only when the stored name is itself a feed
        // version name or equals the detected product version; otherwise a custom name survives.
        // Example: a stored "2024.1" listed in the feed and a matched "2024.1.1" give "2024.1.1".
        val baseVersionName =
            if (availableVersion != null && availableVersion.name != installedTool.versionName) {
                if (feedToolWithVersions.versions.any { toolVersion -> toolVersion.version.name == installedTool.versionName }
                    || installedTool.versionName == detectedToolInstance?.productInfo?.version) availableVersion.name
                else installedTool.versionName
            } else installedTool.versionName

        //@formatter:off
        val baseMajorVersion = if (availableVersion != null) availableVersion.run{ if(installedTool.majorVersion == null || baseVersionName != installedTool.versionName) majorVersion else installedTool.majorVersion} else installedTool.majorVersion //@formatter:on

        // These are the default config directories from the feed build's IntelliJ properties, null
        // when the build or its properties are absent.
        val baseDefaultConfigDirectories = availableBuild?.intelliJProperties?.defaultConfigDirectories
        val toolDefaultConfigDirectories = minimalToolUpdate.intellijExtension?.defaultConfigDirectories

        val baseProductCode = availableTool.intelliJProperties?.productCode

        // Feed config directories are filled in only when the tool has none. The tool's own
        // product code is kept ahead of the feed's, and a fresh IntelliJ extension is created when
        // the tool had none.
        val baseIntelliJExtension: IntelliJToolExtension? =
            if (baseDefaultConfigDirectories != null && toolDefaultConfigDirectories == null) {
                //@formatter:off
                    minimalToolUpdate.intellijExtension?.run{
                        copy(
                            defaultConfigDirectories = baseDefaultConfigDirectories,
                            productCode = minimalToolUpdate.intellijExtension?.productCode ?: baseProductCode
                        )
                    } ?: IntelliJToolExtension(defaultConfigDirectories = baseDefaultConfigDirectories, productCode = baseProductCode)
                //@formatter:on
            } else minimalToolUpdate.intellijExtension

        // Build-derived fields are taken from the feed build unconditionally. When that build is
        // missing they become null, or empty AdditionalInstallAction values for the install hooks.
        return minimalToolUpdate.copy(
            //@formatter:off
            toolId = feedToolWithVersions.tool.toolId,
            icon = icon,
            versionName = baseVersionName,
            majorVersion = baseMajorVersion,
            salesCode = availableVersion?.licensing?.salesCode ?: minimalToolUpdate.salesCode,
            supportsRemoteDevelopment = availableBuild?.supportsRemoteDevelopment,
            fileAssociationsSupport = availableBuild?.fileAssociationsSupport,
            postInstall = availableBuild?.postInstall ?: AdditionalInstallAction(),
            preUninstall = availableBuild?.preUninstall ?: AdditionalInstallAction(), //@formatter:on

        )
            .run {
                // An existing IntelliJ tool extension is replaced in place; otherwise the base one
                // is appended. Nothing changes when there is no base extension.
                if (baseIntelliJExtension != null)
                    if (extensions.any { it is IntelliJToolExtension })
                        if (extensions.none { it is IntelliJToolExtension })
                            copy(extensions = extensions + listOfNotNull(baseIntelliJExtension))
                        else {
                            copy(extensions = extensions.mapNotNull {
                                when {
                                    it is IntelliJToolExtension -> baseIntelliJExtension
                                    else -> it
                                }
                            })
                        }
                    else
                        copy(extensions = extensions + baseIntelliJExtension)
                else this
            }
            .run {
                // Same client-extension rule as updateToolFromToolBuildAndDetected, with the
                // command falling back to the refreshed tool's default launch command.
                val embeddedClientCommand = availableBuild?.embeddedClient?.let { embeddedClient ->
                    embeddedClient.command ?: minimalToolUpdate.launchCommandDefault
                }

                if (extensions.any { it is ClientToolExtension })
                    if (extensions.none { it is ClientToolExtension })
                        copy(extensions = extensions + listOfNotNull(ClientToolExtension(embeddedClientCommand)))
                    else {
                        copy(extensions = extensions.mapNotNull {
                            when {
                                it is ClientToolExtension -> ClientToolExtension(embeddedClientCommand)
                                else -> it
                            }
                        })
                    }
                else
                    copy(extensions = extensions + ClientToolExtension(embeddedClientCommand))
            }
            .run {
                // A feed window class is added only when the tool has no Linux extension yet, so a
                // detected value always wins.
                if (extensions.none { it is LinuxToolExtension }) {
                    val startupWmClass = availableBuild?.startupWmClass
                    copy(extensions = extensions + listOfNotNull(startupWmClass?.let { LinuxToolExtension(it) }))
                } else {
                    copy(extensions = extensions)
                }
            }

    }

    /**
     * Matches using detected data, including the version prefix used as the last fallback.
     */
    private fun findVersion(versions: List<VersionWithBuilds>, productInfo: DetectedProductInfo): AvailableVersion? =
        findVersion(versions, productInfo.buildNumber, productInfo.version, productInfo.versionPrefix)

    /**
     * Matches using stored data; a null prefix disables the prefix fallback.
     */
    private fun findVersion(versions: List<VersionWithBuilds>, installedTool: InstalledTool): AvailableVersion? =
        findVersion(versions, installedTool.buildNumber, installedTool.versionName, null)

    private fun findVersion(
        versions: List<VersionWithBuilds>,
        buildNumber: BuildNumber,
        versionName: String,
        versionPrefix: String?
    ): AvailableVersion? {
        // Both lists are sorted by ascending quality order, so every fallback below prefers the
        // lowest order.
        val allToolVersions = versions.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = versions.filter { toolVersion ->
            toolVersion.builds.any { build ->
                build.id == buildNumber
            }
        }.map { it.version }.sortedBy { it.quality.order }

        // The search runs in this order: a version with the exact name that contains the build;
        // any version containing the build; the exact name anywhere; a name starting with the
        // prefix. When the prefix is null, the elvis return makes the whole function return null.
        return toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName }
            ?: toolVersionsWithCorrectBuild.firstOrNull()
            ?: allToolVersions.firstOrNull { it.name == versionName }
            ?: allToolVersions.firstOrNull { it.name.startsWith(versionPrefix ?: return null) }
    }

    /**
     * Looks the tool up by id in the available-tools feed, giving null when the id is absent.
     */
    private suspend fun findTool(toolId: ToolId): ToolWithVersions? =
        availableToolsFacade.tools.queryToolOrNull(ToolPredicate.ByToolId(toolId))

    /**
     * Delegates the refresh to the handler, then syncs the Linux window class with the detected
     * launch entries.
     */
    private suspend fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool {
        val updatedTool =
            handlers.find { it.supports(detectedToolInstance.productInfo) }?.updateToolFromProductInfo(installedTool, detectedToolInstance)
                ?: throw IllegalStateException("No ToolProductHandler for product info: ${detectedToolInstance.productInfo}")

        // With no Linux extension, one is added when a launch entry declares a window class.
        // Existing Linux extensions get their class overwritten by the detected value, or are kept
        // as they are when none is declared.
        return if (updatedTool.extensions.none { it is LinuxToolExtension }) {
            val startupWmClass = getStartupWmClass(detectedToolInstance.productInfo)
            updatedTool.copy(
                extensions = updatedTool.extensions + listOfNotNull(startupWmClass?.let { LinuxToolExtension(it) })
            )
        } else {
            updatedTool.copy(extensions = updatedTool.extensions.mapNotNull {
                when {
                    it is LinuxToolExtension -> {
                        //@formatter:off
                        getStartupWmClass(detectedToolInstance.productInfo)?.let { startupWmClass -> it.copy(startupWmClass = startupWmClass) ?: LinuxToolExtension(startupWmClass) } ?: it //@formatter:on
                    }
                    else -> it
                }
            })
        }
    }

    /**
     * Returns null when no handler supports the product info, and createToolInstanceFromDetected
     * then gives up.
     */
    private suspend fun findTool(detectedToolInstance: DetectedToolInstance): ToolWithVersions? =
        handlers.find { it.supports(detectedToolInstance.productInfo) }?.findTool(detectedToolInstance)

    /**
     * Takes the first launch entry that declares a window class, or null when none does.
     */
    private fun getStartupWmClass(productInfo: DetectedProductInfo): String? =
        productInfo.launch.firstNotNullOfOrNull { it.startupWmClass }
}
