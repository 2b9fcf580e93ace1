/*
 * Converts a V1 feed, which is a flat list of remote feed items plus patches, services, plugins
 * and plugin hashes, into the nested V2 model of tools, versions, builds and distributions. toV2
 * groups items by tool id. It uses feedItemsComparator to pick one item per tool for tool-level
 * fields, and majorVersionThenQualityComparator to order the version groups. Each package's
 * archFilter reads its cpu_arch requirement, and the private helpers split IntelliJ platform data
 * into tool-level and build-level properties. The logger is used only by archFilter.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.FeedConvertor")
/**
 * Sorts ascending by qualityOrder, then ascending by build, so the first element has the lowest
 * qualityOrder and, among ties, the lowest build.
 */
private val feedItemsComparator =
        compareBy<RemoteFeedItem> { it.qualityOrder() }
                .thenBy { it.build }

/**
 * After the final reversal, keys sort by major version order descending, then by quality order
 * ascending: (order 3, q 1) comes before (order 2, q 0), and (order 3, q 0) before (order 3, q 2).
 * As a sorted-map comparator, two keys whose orders are both equal count as the same key.
 */
private val majorVersionThenQualityComparator = compareBy<Pair<ApplicationMajorVersion, ApplicationQuality>> { it.first.order }
        .thenBy { -it.second.order }
        .reversed()

/**
 * Tool-level view: recent project filenames are gathered from every config entry without
 * duplicates, while showSingleProject is read only from the first entry.
 */
private fun IntelliJPlatformData.toToolProperties(): IntelliJToolProperties {
    return IntelliJToolProperties(
        productCode = productCode,
        shellScriptName = shellScriptName,
        directoryPatterns = directoryPatterns.toSet(),
        recentProjectsFilenames = config.map { it.recentProjectsFilename }.toSet(),
        // defaults to true when no configuration is present
        showSingleProject = config.firstOrNull()?.showSingleProject ?: true
    )
}

/**
 * Build-level view; incompatibleVmoptions becomes a set, so duplicate options are dropped.
 */
private fun IntelliJPlatformData.toBuildProperties(): IntelliJBuildProperties {
    return IntelliJBuildProperties(
        userVmOptions = userVmOptions,
        incompatibleVmoptions = incompatibleVmoptions.toSet(),
        defaultConfigDirectories = defaultConfigDirectories,
        localizationPlugins = localizationPlugins
    )
}

/**
 * Reads requirements["cpu_arch"] as an object holding a "$eq" or "$ne" string; "$eq" is checked
 * first and "$ne" only when "$eq" is absent. Example: {"$ne":"arm64"} gives ONLY_X64. A missing
 * requirement logs at debug, an unrecognised value logs a warning, and both give ANY_ARCH.
 */
val ApplicationPackage.archFilter: ArchFilter
    get() {
        val localRequirements = requirements
        if (localRequirements == null) {
            logger.debug("No requirements defined ({}), can't determine arch", this.url)
            return ArchFilter.ANY_ARCH
        }

        // A cpu_arch value that is not a JSON object is treated the same as a missing one.
        val cpuArch = localRequirements["cpu_arch"] as? JsonObject
        if (cpuArch == null) {
            logger.debug("No cpu_arch defined in `{}` ({}), can't determine arch", localRequirements, this.url)
            return ArchFilter.ANY_ARCH
        }

        // A non-primitive "$eq" reads as null and falls through to "$ne"; a JSON null is a
        // JsonPrimitive whose content is "null", so it lands in the unknown branch.
        return when (val eq = (cpuArch["\$eq"] as? JsonPrimitive)?.content) {
            "x64" -> ArchFilter.ONLY_X64
            "arm64" -> ArchFilter.ONLY_ARM64
            null -> {
                val ne = (cpuArch["\$ne"] as? JsonPrimitive)?.content
                if (ne != null) {
                    // Excluding x86 still allows both x64 and arm64, so it maps to ANY_ARCH.
                    when (ne) {
                        "x64" -> ArchFilter.ONLY_ARM64
                        "x86" -> ArchFilter.ANY_ARCH
                        "arm64" -> ArchFilter.ONLY_X64
                        else -> {
                            logger.warn("Unknown cpu_arch ne ({}) in `{}` ({}), can't determine arch", ne, localRequirements, this.url)
                            ArchFilter.ANY_ARCH
                        }
                    }
                } else {
                    logger.warn("No cpu_arch eq/ne defined in `{}` ({}), can't determine arch", localRequirements, this.url)
                    ArchFilter.ANY_ARCH
                }
            }
            else -> {
                logger.warn("Unknown cpu_arch eq ({}) in `{}` ({}), can't determine arch", eq, localRequirements, this.url)
                ArchFilter.ANY_ARCH
            }
        }
    }

/**
 * Items are grouped by toolId, and patches by applicationType are matched against that same key.
 * The resulting tools are collected into a hash set.
 */
fun FeedV1.toV2(): FeedV2 {
    val appTypeToPatches = patches.groupBy { it.applicationType }
    val appTypeToFeedItems = feedItems.groupBy { it.toolId }

    // groupBy never yields an empty list, so first() cannot throw; this item supplies the
    // tool-level fields and the baseline icon.
    val tools = appTypeToFeedItems.map { (appType, feedItems) ->
        val firstRFI = feedItems.sortedWith(feedItemsComparator).first()

        // Missing major versions and qualities are replaced by orMax/orDefault before keying, so
        // those items share one group.
        val versions = feedItems
            .groupBy { Pair(it.majorVersion.orMax(), it.quality.orDefault()) }
            .toSortedMap(comparator = majorVersionThenQualityComparator)

        // flatMap keeps the sorted-map order, and within a group groupBy keeps first-appearance
        // order of version names. For each version, the item with the highest build supplies the
        // version-level metadata.
        val toolVersions: List<ToolVersion> = versions.values.flatMap { items ->
            items.groupBy { it.version }.map { (version, rfi) ->
                val rfiWithNewestBuild = rfi.maxBy { it.build }
                // Each distinct build number becomes one Build, whose distributions are all items
                // sharing that number, for example one per OS or arch package.
                val groupedByBuilds: Map<BuildNumber, List<RemoteFeedItem>> = rfi.groupBy { it.build }
                val majorVersion = rfiWithNewestBuild.majorVersion
                val channel = rfiWithNewestBuild.quality.orDefault()
                val order = majorVersion.orMax().order
                val iconUrl = rfiWithNewestBuild.icon
                // The version icon is kept only when it differs from the tool icon; null means the
                // tool icon applies.
                val iconUrlDifferentFromIcon = if (iconUrl != firstRFI.icon) iconUrl else null
                val whatsNew = rfiWithNewestBuild.whatsNew

                val toolVersionBuilds: List<Build> = groupedByBuilds.map { (buildNumber, builds) ->
                    Build(
                        number = buildNumber,
                        whatsNew = whatsNew,
                        released = rfiWithNewestBuild.released,
                        expires = rfiWithNewestBuild.expires,
                        reSharperData = rfiWithNewestBuild.resharper,
                        remoteDevelopment = rfiWithNewestBuild.remoteDevelopment,
                        distributions = builds.map { build ->
                            val downloadRequest = build.`package`
                            // Package fields map across directly, except that an empty command
                            // becomes null and a missing install action becomes an empty
                            // AdditionalInstallAction.
                            Distribution(
                                platform = ToolPlatform(downloadRequest.os),
                                archFilter = downloadRequest.archFilter,
                                type = downloadRequest.type,
                                stripDirectories = downloadRequest.stripDirectories,
                                command = downloadRequest.command.ifEmpty { null },
                                arguments = downloadRequest.arguments,
                                embeddedClient = build.remoteDevelopment?.embeddedClient,
                                downloadUrl = downloadRequest.url,
                                downloadSize = downloadRequest.size,
                                auth = downloadRequest.auth,
                                checksums = downloadRequest.checksums,
                                requirements = downloadRequest.requirements?.let {
                                    // Flattens requirements to string maps, so
                                    // {"cpu_arch":{"$eq":"x64"}} keeps its shape. A non-object
                                    // requirement or a non-string leaf, such as a number, throws
                                    // and aborts the whole conversion.
                                    it.mapValues { (_, requirement) ->
                                        requirement.jsonObject.mapValues { (_, value) ->
                                            require(value.jsonPrimitive.isString)
                                            value.jsonPrimitive.content
                                        }
                                    }
                                } ?: emptyMap(),
                                dotDesktopExtraEntries = downloadRequest.dotDesktopExtraEntries,
                                fileAssociationsSupport = if (build.addToOpenWith == true) FileAssociationsSupport(
                                    extensionsWithoutDot = build.fileExtensions ?: emptySet(),
                                    nonStandardArgsForFileOpening = build.argsForOpenWith
                                ) else null,
                                startupWmClass = build.intelliJPlatform?.startupWmClass ?: build.startupWmClass,
                                intelliJProperties = build.intelliJPlatform?.toBuildProperties(),
                                postInstall = build.afterInstall ?: AdditionalInstallAction(),
                                preUninstall = build.beforeUninstall ?: AdditionalInstallAction(),
                            )
                        }
                    )
                }.toList()

                // majorVersion uses orMax, the same value used in the grouping key, so it matches
                // the version's order.
                ToolVersion(
                    name = version,
                    order = order,
                    quality = channel,
                    majorVersion = majorVersion.orMax(),
                    icon = iconUrlDifferentFromIcon,
                    whatsNew = whatsNew,
                    licensing = rfiWithNewestBuild.licensing,
                    builds = toolVersionBuilds
                )
            }.toList()
        }.toList()

        // A tool with no patches for its id gets an empty list.
        val patches = (appTypeToPatches[appType] ?: emptyList()).map { patch ->
            Patch(
                buildNumberFrom = patch.buildFrom,
                buildNumberTo = patch.buildTo,
                os = patch.os,
                type = patch.type,
                downloadUrl = patch.url,
                downloadSize = patch.size,
                auth = patch.auth,
                checksums = patch.checksums,
                command = patch.command,
                asserts = patch.asserts
            )
        }

        // tool-level data is taken from the first item in feedItemsComparator order
        Tool(
            applicationType = appType,
            name = firstRFI.name,
            icon = firstRFI.icon,
            supersedes = firstRFI.supersedes,
            vendor = firstRFI.vendor,
            description = firstRFI.description,
            orderValue = firstRFI.orderValue,
            launched = firstRFI.launched,
            homeUrl = firstRFI.homeUrl,
            activation = firstRFI.activation,
            languages = firstRFI.languages,
            licenseAgreement = firstRFI.licenseAgreement,
            productOverview = firstRFI.productOverview,
            intelliJProperties = firstRFI.intelliJPlatform?.toToolProperties(),
            toolVersions = toolVersions,
            patches = patches,
            uninstall = firstRFI.uninstall,
            deprecated = firstRFI.deprecated,
            freeForNonCommercialUse = firstRFI.freeForNonCommercialUse
        )
    }.toHashSet()

    // enterprisePluginHashes is re-keyed by PluginId built from id.id, and each hash list becomes
    // a set, dropping duplicates.
    return FeedV2(
        tools = tools,
        services = services.toHashSet(),
        plugins = plugins.toHashSet(),
        enterprisePluginHashes = enterprisePluginHashes.entries.associate { (id, hashes) -> PluginId(id.id) to hashes.toSet() }
    )
}
