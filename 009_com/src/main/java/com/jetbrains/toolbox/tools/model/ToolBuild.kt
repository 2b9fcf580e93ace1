/*
 * Builds an installable tool record from one remote feed item and defines how such records sort.
 * The companion's of() splits the feed item three ways: product-wide fields go to AvailableTool,
 * release fields go to AvailableVersion, and package and install data go to AvailableBuild. The
 * IntelliJ platform data is converted by two private extension functions. When the feed omits
 * quality or major version, the caller's fallback values are used. Records sort first by major
 * version order, then by display name.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.tools.image.ImageData

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okio.Path.Companion.toPath

@Serializable
data class ToolBuild(val tool: AvailableTool, val version: AvailableVersion, val build: AvailableBuild) :
    Comparable<ToolBuild> {

    val displayName: String
        get() {
            // The tool name comes first in the text, so among builds with equal major version
            // order the tie-break compares tool names before version names and build ids.
            return "${tool.name} ${version.name} (${build.id})"
        }

    object Factory

    override fun compareTo(other: ToolBuild): Int {
        return COMPARATOR.compare(this, other)
    }

    companion object {
        /**
         * The primary key is the major version's order value. Ties fall back to natural String
         * order of displayName, which compares character by character, not numerically.
         */
        private val COMPARATOR = compareBy<ToolBuild> { it.version.majorVersion.order }.thenBy(naturalOrder(),
            ToolBuild::displayName)

        fun of(remoteFeedItem: RemoteFeedItem,
               icon: ImageData?,
               fallbackQuality: ApplicationQuality,
               fallbackMajorVersion: ApplicationMajorVersion): ToolBuild {
            // The name is backquoted because package is a Kotlin keyword. Its fields feed most of
            // AvailableBuild below.
            val ap = remoteFeedItem.`package`
            val intelliJPlatform = remoteFeedItem.intelliJPlatform
            val tool = AvailableTool(
                toolProductId = remoteFeedItem.applicationType,
                name = remoteFeedItem.name,
                supersedes = remoteFeedItem.supersedes,
                vendor = remoteFeedItem.vendor,
                description = remoteFeedItem.description,
                order = remoteFeedItem.orderValue,
                launched = remoteFeedItem.launched,
                homeUrl = remoteFeedItem.homeUrl,
                activation = remoteFeedItem.activation,
                languages = remoteFeedItem.languages,
                licenseAgreementUrl = remoteFeedItem.licenseAgreement,
                productOverviewUrl = remoteFeedItem.productOverview,
                intelliJToolProperties = intelliJPlatform?.toToolProperties(),
                uninstall = remoteFeedItem.uninstall,
            )
            // Quality and majorVersion are nullable in the feed, and the caller's fallbacks
            // replace null here, so every version has both. Note that whatsNew is copied into both
            // the version and the build.
            val version = AvailableVersion(
                releaseVersion = remoteFeedItem.version,
                quality = remoteFeedItem.quality ?: fallbackQuality,
                majorVersion = remoteFeedItem.majorVersion ?: fallbackMajorVersion,
                icon = icon,
                whatsNew = remoteFeedItem.whatsNew,
            )
            val build = AvailableBuild(
                id = remoteFeedItem.build,
                whatsNew = remoteFeedItem.whatsNew,
                packageType = ap.type,
                stripDirectories = ap.stripDirectories,
                executable = ap.command.takeIf { it.isNotEmpty() }?.toPath(),
                downloadUrl = ap.url,
                size = ap.size,
                downloadAuth = ap.auth,
                checksums = ap.checksums,
                arguments = ap.arguments,
                // every requirement value must be an object of string primitives
                requirements = (ap.requirements ?: emptyMap()).mapValues {
                    // jsonObject throws if a requirement value is not a JSON object. A null
                    // requirements map becomes an empty map instead.
                    it.value.jsonObject.mapValues { (_, v) ->
                        require(v.jsonPrimitive.isString)
                        v.jsonPrimitive.content
                    }
                },
                isAppBundleDirectory = ap.dotAppIsSubdir,
                dotDesktopExtraEntries = ap.dotDesktopExtraEntries,
                fileAssociations = FileAssociationsSupport(emptySet()),
                afterInstall = remoteFeedItem.afterInstall ?: AdditionalInstallAction(),
                beforeUninstall = remoteFeedItem.beforeUninstall ?: AdditionalInstallAction(),
                released = remoteFeedItem.released,
                expires = remoteFeedItem.expires,
                intelliJPlatform = intelliJPlatform?.toBuildProperties(),
                resharper = remoteFeedItem.resharper
            )
            return ToolBuild(tool, version, build)
        }

        /**
         * Directory patterns and recent-project file names are deduplicated into sets.
         * showSingleProject is read only from the first config entry and defaults to true when
         * config is empty.
         */
        private fun IntelliJPlatformData.toToolProperties(): IntelliJToolProperties {
            val directoryPatterns = directoryPatterns.toSet()
            val recentProjectFiles = config.map {
                it.recentProjectsFilename
            }.toSet()
            val showSingleProject = config.firstOrNull()?.showSingleProject ?: true
            return IntelliJToolProperties(
                productCode = productCode,
                shellScriptName = shellScriptName,
                importDirectoryPatterns = directoryPatterns,
                recentProjectOptions = recentProjectFiles,
                showSingleProject = showSingleProject
            )
        }

        /**
         * Only the incompatible VM options are converted to a set; the other fields pass through
         * unchanged.
         */
        private fun IntelliJPlatformData.toBuildProperties(): IntelliJBuildProperties {
            return IntelliJBuildProperties(
                userVmOptions = userVmOptions,
                incompatibleVmOptions = incompatibleVmoptions.toSet(),
                defaultConfigDirectories = defaultConfigDirectories,
                localizationPlugins = localizationPlugins
            )
        }
    }
}
