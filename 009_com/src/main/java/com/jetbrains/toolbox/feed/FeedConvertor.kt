/*
 * Converts a version-1 feed into a version-2 feed by building one Tool per application type from
 * its feed items and patches. Feed items are grouped by type, and one representative item supplies
 * the tool-level metadata. The items are then grouped by major version and quality, and each group
 * becomes one ToolVersion with a single build and distribution. Helpers map IntelliJ platform data
 * into tool and build properties and derive an architecture filter from a package's requirements,
 * while the comparators decide which item is the representative and how versions are ordered.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.FeedConvertor")

/**
 * Orders items by qualityOrder and breaks ties with secondaryFeedItemKey; toV2 takes the first
 * item under this order as the tool's representative.
 */
private val feedItemsComparator: Comparator<RemoteFeedItem> =
    compareBy<RemoteFeedItem> { qualityOrder(it) }
        .thenBy { secondaryFeedItemKey(it) }

/**
 * The reversal flips both keys, so the net order is major version order descending, then quality
 * order ascending. Example: keys whose (major, quality) orders are (1,1), (2,3) and (2,1) sort as
 * (2,1), (2,3), (1,1).
 */
private val majorVersionThenQualityComparator: Comparator<Pair<ApplicationMajorVersion, ApplicationQuality>> =
    compareBy<Pair<ApplicationMajorVersion, ApplicationQuality>> { it.first.order }
        .thenBy { -it.second.order }
        .reversed()

/**
 * Recent-project file names are collected from every config entry, but showProjectsAsTabs comes
 * from the first entry only and falls back to true when config is empty.
 */
private fun toToolProperties(platformData: IntelliJPlatformData): IntelliJToolProperties {
    return IntelliJToolProperties(
        productCode = platformData.productCode,
        shellScriptName = platformData.shellScriptName,
        directoryPatterns = platformData.directoryPatterns.toSet(),
        recentProjectFileNames = platformData.config.map { it.recentProjectsFilename }.toSet(),
        showProjectsAsTabs = platformData.config.firstOrNull()?.showSingleProject ?: true
    )
}

private fun toBuildProperties(platformData: IntelliJPlatformData): IntelliJBuildProperties {
    return IntelliJBuildProperties(
        userVmOptions = platformData.userVmOptions,
        incompatibleVmoptions = platformData.incompatibleVmoptions.toSet(),
        defaultConfigDirectories = platformData.defaultConfigDirectories,
        localizationPlugins = platformData.localizationPlugins
    )
}

/**
 * Reads requirements["cpu_arch"]["$eq"], so {"cpu_arch": {"$eq": "arm64"}} gives ONLY_ARM64.
 * Missing requirements or a missing cpu_arch object give ANY_ARCH with a debug log, and an absent,
 * non-primitive or unrecognised $eq gives ANY_ARCH with a warning.
 */
private fun ApplicationPackage.getArchFilter(): ArchFilter {
    val requirements = this.requirements
    if (requirements == null) {
        logger.debug("No requirements defined for `{}`, can't determine arch", this)
        return ArchFilter.ANY_ARCH
    }
    val cpuArch = requirements["cpu_arch"] as? JsonObject
    if (cpuArch == null) {
        logger.debug("No cpu_arch defined in `{}`, can't determine arch", requirements)
        return ArchFilter.ANY_ARCH
    }
    // The dollar sign is escaped so the key is the literal "$eq" rather than a string template.
    return when (val eq = (cpuArch["\$eq"] as? JsonPrimitive)?.content) {
        "x64" -> ArchFilter.ONLY_X64
        "arm64" -> ArchFilter.ONLY_ARM64
        else -> {
            logger.warn("Unknown cpu_arch eq ({}) in `{}`, can't determine arch", eq, requirements)
            ArchFilter.ANY_ARCH
        }
    }
}

/**
 * Tools are produced only for application types that have feed items, so patches whose type has no
 * feed item are left out of the result.
 */
fun FeedV1MainData.toV2(): FeedV2 {
    val patchesByAppType = this.patches.groupBy { it.applicationType }
    val feedItemsByAppType = this.feedItems.groupBy { it.applicationType }

    val tools = feedItemsByAppType
        .map { (appType, itemsOfType) ->
            val firstRFI = itemsOfType.sortedWith(feedItemsComparator).first() // take something scraped off as default
            // Items with equal major version and quality, after orMax and orDefault, share one
            // group, and the sorted map puts the highest major version order first.
            val versions = itemsOfType // group by both major version and quality
                .groupBy { it.majorVersion.orMax() to it.quality.orDefault() }
                .toSortedMap(comparator = majorVersionThenQualityComparator)
            val toolVersions = versions.map { (_, items) ->
                val rfi = items.maxBy { it.build }
                // iconOverride is set only when the icon differs from the representative's. An
                // empty command becomes null, file associations are built only when addToOpenWith
                // is true, and the platform's startup WM class takes precedence over the item's
                // own. Every requirement value must be a JSON object of string primitives:
                // {"cpu_arch": {"$eq": "x64"}} maps through unchanged, but a numeric value such as
                // {"$gte": 10} throws IllegalArgumentException and aborts the whole conversion.
                ToolVersion(
                    version = rfi.version,
                    priority = rfi.majorVersion.orMax().order,
                    quality = rfi.quality.orDefault(),
                    majorVersion = rfi.majorVersion.orMax(),
                    iconOverride = rfi.icon.takeIf { it != firstRFI.icon },
                    whatsNew = rfi.whatsNew,
                    builds = listOf(
                        Build(
                            version = rfi.build,
                            whatsNew = rfi.whatsNew,
                            published = rfi.released,
                            expires = rfi.expires,
                            resharper = rfi.resharper,
                            distributions = listOf(
                                Distribution(
                                    platform = ToolPlatform(rfi.`package`.os),
                                    arch = rfi.`package`.getArchFilter(),
                                    type = rfi.`package`.type,
                                    stripDirectories = rfi.`package`.stripDirectories,
                                    command = rfi.`package`.command.takeIf { it.isNotEmpty() },
                                    arguments = rfi.`package`.arguments,
                                    url = rfi.`package`.url,
                                    size = rfi.`package`.size,
                                    auth = rfi.`package`.auth,
                                    checksums = rfi.`package`.checksums,
                                    requirements = (rfi.`package`.requirements ?: emptyMap())
                                        .mapValues { entry -> entry.value.jsonObject.mapValues { it.value.jsonPrimitive.takeIf { it.isString }?.content ?: throw IllegalArgumentException("Failed requirement.") } },
                                    dotAppIsSubdir = rfi.`package`.dotAppIsSubdir,
                                    dotDesktopExtraEntries = rfi.`package`.dotDesktopExtraEntries,
                                    fileAssociationsSupport = if (rfi.addToOpenWith == true) FileAssociationsSupport(
                                        fileExtensions = rfi.fileExtensions ?: emptySet(),
                                        launchCommand = rfi.argsForOpenWith
                                    ) else null,
                                    startupWMClass = rfi.intelliJPlatform?.startupWmClass ?: rfi.startupWmClass,
                                    intelliJBuildProperties = rfi.intelliJPlatform?.let { toBuildProperties(it) },
                                    afterInstall = rfi.afterInstall ?: AdditionalInstallAction(),
                                    beforeUninstall = rfi.beforeUninstall ?: AdditionalInstallAction()
                                )
                            )
                        )
                    )
                )
            }
            // All tool-level fields come from the representative item. Patches of the same
            // application type are copied field by field, and the list is empty when that type has
            // none.
            Tool(
                applicationType = appType,
                name = firstRFI.name,
                icon = firstRFI.icon,
                supersedes = firstRFI.supersedes,
                vendor = firstRFI.vendor,
                description = firstRFI.description,
                order = firstRFI.orderValue,
                launched = firstRFI.launched,
                homeUrl = firstRFI.homeUrl,
                activation = firstRFI.activation,
                languages = firstRFI.languages,
                licenseAgreement = firstRFI.licenseAgreement,
                productOverview = firstRFI.productOverview,
                platformProperties = firstRFI.intelliJPlatform?.let { toToolProperties(it) },
                versions = toolVersions,
                patches = (patchesByAppType[appType] ?: emptyList()).map {
                    Patch(
                        buildFrom = it.buildFrom,
                        buildTo = it.buildTo,
                        type = it.type,
                        url = it.url,
                        size = it.size,
                        auth = it.auth,
                        checksums = it.checksums,
                        command = it.command,
                        asserts = it.asserts
                    )
                },
                uninstall = firstRFI.uninstall
            )
        }
    // Services and plugins are taken as they are, and collecting them into hash sets drops entries
    // that are equal to each other.
    return FeedV2(
        tools.toHashSet(),
        services.toHashSet(),
        plugins.toHashSet()
    )
}
