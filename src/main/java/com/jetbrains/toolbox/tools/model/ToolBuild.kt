/*
 * Builds a serializable description of one concrete build of a tool by combining its tool, version
 * and build records. The companion's `of` converts a remote feed item into these three records,
 * filling in quality and major version from caller-supplied fallbacks and reshaping package data
 * into build fields. Ordering through `compareTo` uses the companion comparator, so sorted
 * collections of builds follow major-version order first and build number second.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath
import java.util.Comparator

/**
 * Tool with one particular build of the given version.
 */
@Serializable
data class ToolBuild(
    val tool: AvailableTool,
    val version: AvailableVersion,
    val build: AvailableBuild,
) : Comparable<ToolBuild> {

    /**
     * For example, name "Foo", version "1.2" and build "123" give "Foo 1.2 (123)".
     */
    val displayName: String
        get() = "${tool.name} ${version.name} (${build.id})"

    object Factory

    /**
     * Builds of different tools that share a major version order and build number compare as 0
     * even though data-class equality tells them apart, so a sorted set or map keeps only one of
     * them.
     */
    override fun compareTo(other: ToolBuild): Int = COMPARATOR.compare(this, other)

    companion object {
        // Builds sort first by the major version's order value, then by build number within the
        // same major version.
        private val COMPARATOR =
            Comparator.comparingInt<ToolBuild> { it.version.majorVersion.order }
                .thenComparing<BuildNumber> { it.build.id }

        // Throws if any requirement value is not an object of string primitives. Quality and major
        // version fall back only when the feed leaves them null; for example, a null quality with
        // fallback X yields a version with quality X.
        fun of(
            remoteFeedItem: RemoteFeedItem,
            icon: ImageId?,
            fallbackQuality: ApplicationQuality,
            fallbackMajorVersion: ApplicationMajorVersion,
        ): ToolBuild {
            // Backticks are needed because `package` is a Kotlin keyword; every download, command
            // and requirement field of the build comes from this object.
            val applicationPackage = remoteFeedItem.`package`

            // Tool-level IntelliJ properties are set only when the feed item carries IntelliJ
            // platform data, and are null otherwise.
            val tool = AvailableTool(
                applicationType = remoteFeedItem.toolId,
                name = remoteFeedItem.name,
                supersedes = remoteFeedItem.supersedes,
                vendor = remoteFeedItem.vendor,
                description = remoteFeedItem.description,
                orderValue = remoteFeedItem.orderValue,
                launched = remoteFeedItem.launched,
                homeUrl = remoteFeedItem.homeUrl,
                activation = remoteFeedItem.activation,
                languages = remoteFeedItem.languages,
                licenseAgreement = remoteFeedItem.licenseAgreement,
                productOverview = remoteFeedItem.productOverview,
                intelliJProperties = remoteFeedItem.intelliJPlatform?.toToolProperties(),
                uninstall = remoteFeedItem.uninstall,
            )

            // Arguments are positional, and the icon is stored on the version. The same whatsNew
            // value also goes into the build below.
            val version = AvailableVersion(
                remoteFeedItem.version,
                remoteFeedItem.quality ?: fallbackQuality,
                remoteFeedItem.majorVersion ?: fallbackMajorVersion,
                icon,
                remoteFeedItem.whatsNew,
                remoteFeedItem.licensing,
            )

            // Remote development support is true whenever remoteDevelopment is present, even
            // without an embedded client. File associations always start empty, and missing
            // post-install or pre-uninstall actions become default `AdditionalInstallAction`
            // instances.
            val build = AvailableBuild(
                id = remoteFeedItem.build,
                whatsNew = remoteFeedItem.whatsNew,
                revisionInfo = remoteFeedItem.revisionInfo,
                type = applicationPackage.type,
                stripDirectories = applicationPackage.stripDirectories,
                command = applicationPackage.command.nullIfEmpty?.toPath(),
                embeddedClient = remoteFeedItem.remoteDevelopment?.embeddedClient?.let {
                    // An embedded client is created whenever the feed has one, and its command
                    // path stays null when the feed gives no command.
                    AvailableBuild.EmbeddedClient(it.command?.toPath())
                },
                downloadUrl = applicationPackage.url,
                downloadSize = applicationPackage.size,
                auth = applicationPackage.auth,
                checksums = applicationPackage.checksums,
                arguments = applicationPackage.arguments,
                requirements = (applicationPackage.requirements ?: emptyMap()).mapValues {
                    // A missing requirements map becomes an empty map. For example, {"os":
                    // {"name": "linux"}} becomes a map from "os" to a map from "name" to "linux".
                    it.value.jsonObject.mapValues {
                        // Each requirement value must be a JSON object of string primitives. A
                        // number, boolean or nested value fails here with
                        // IllegalArgumentException, and a non-object fails in jsonObject, so the
                        // whole feed item is rejected.
                        require(it.value.jsonPrimitive.isString) { "Failed requirement." }
                        // `content` yields the string without JSON quotes.
                        it.value.jsonPrimitive.content
                    }
                },
                dotDesktopExtraEntries = applicationPackage.dotDesktopExtraEntries,
                supportsRemoteDevelopment = remoteFeedItem.remoteDevelopment != null,
                fileAssociationsSupport = FileAssociationsSupport(emptySet()),
                postInstall = remoteFeedItem.afterInstall ?: AdditionalInstallAction(),
                preUninstall = remoteFeedItem.beforeUninstall ?: AdditionalInstallAction(),
                released = remoteFeedItem.released,
                expires = remoteFeedItem.expires,
                intelliJProperties = remoteFeedItem.intelliJPlatform?.toBuildProperties(),
                reSharperData = remoteFeedItem.resharper,
            )

            return ToolBuild(tool, version, build)
        }

        // Each config entry contributes its recent-projects filename, and duplicates collapse in
        // the set. Only the first config entry decides showSingleProject, and it defaults to true
        // when the config list is empty.
        private fun IntelliJPlatformData.toToolProperties() = IntelliJToolProperties(
            productCode = productCode,
            shellScriptName = shellScriptName,
            directoryPatterns = directoryPatterns.toSet(),
            recentProjectsFilenames = config.map { it.recentProjectsFilename }.toSet(),
            showSingleProject = config.firstOrNull()?.showSingleProject ?: true,
        )

        // Only the incompatible VM options are turned into a set, which drops duplicates. The
        // other fields pass through unchanged.
        private fun IntelliJPlatformData.toBuildProperties() = IntelliJBuildProperties(
            userVmOptions = userVmOptions,
            incompatibleVmoptions = incompatibleVmoptions.toSet(),
            defaultConfigDirectories = defaultConfigDirectories,
            localizationPlugins = localizationPlugins,
        )
    }
}
