/*
 * Turns one command-line tool descriptor into a fixed catalog entry. At construction the state
 * initializer loads the descriptor's icon from the classpath into the image cache, then wraps it
 * in a single ToolWithVersions and publishes that as a one-element list. Nothing here updates the
 * state afterwards, and the entry holds one placeholder version and build instead of real download
 * data.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ProductOverview
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.Vendor
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger
import java.io.IOException

internal class DescriptorAvailableToolSource(
    descriptor: CommandLineToolDescriptor,
    imageCache: ImageCache,
) : AvailableToolSource {

    /**
     * Built eagerly during construction, so the classpath read and image caching happen when the
     * source is created; a null icon still yields an entry.
     */
    override val state: Flow<Collection<ToolWithVersions>> = MutableStateFlow(
        listOf(
            toolWithVersions(
                descriptor = descriptor,
                icon = loadIcon(
                    descriptor = descriptor,
                    imageCache = imageCache,
                )
            )
        )
    )

    /**
     * Maps descriptor fields onto the tool model and fills the release-specific fields with fixed
     * placeholders.
     */
    private fun toolWithVersions(descriptor: CommandLineToolDescriptor, icon: ImageId?): ToolWithVersions {
        val descriptorToolId = descriptor.toolId
        return ToolWithVersions(
            tool = AvailableTool(
                applicationType = descriptorToolId,
                name = descriptor.name,
                supersedes = emptyList(),
                vendor = descriptor.vendor?.let { Vendor(id = it, name = it) },
                description = descriptor.description,
                orderValue = 1000,
                launched = null,
                homeUrl = descriptor.homeUrl,
                activation = null,
                languages = emptyList(),
                licenseAgreement = null,
                productOverview = ProductOverview(descriptor.description, additionalLinks = descriptor.links),
                intelliJProperties = null,
                uninstall = null,
            ),
            versions = listOf(
                VersionWithBuilds(
                    version = AvailableVersion(
                        name = "Latest",
                        quality = ApplicationQuality(
                            name = "Release",
                            order = 10000,
                        ),
                        majorVersion = ApplicationMajorVersion("Latest", 0),
                        icon = icon,
                        whatsNew = null,
                        licensing = null,
                    ),
                    builds = listOf(
                        AvailableBuild(
                            id = BuildNumber("0"),
                            whatsNew = null,
                            type = ApplicationPackageType.Unknown,
                            stripDirectories = 0,
                            command = null,
                            downloadUrl = "",
                            downloadSize = 0,
                            auth = null,
                            checksums = emptyList(),
                            arguments = emptyList(),
                            requirements = emptyMap(),
                            dotDesktopExtraEntries = emptyMap(),
                        )
                    )
                )
            ),
            patches = emptySet(),
        )
    }

    /**
     * Returns the cached image id, or null when the descriptor names no icon, the resource is
     * absent or reading fails.
     */
    private fun loadIcon(descriptor: CommandLineToolDescriptor, imageCache: ImageCache): ImageId? {
        val resource = descriptor.iconResource ?: return null
        val content = try {
            // Class.getResourceAsStream resolves a path without a leading slash against the
            // package of the descriptor's runtime class; use closes the stream after reading.
            descriptor.javaClass.getResourceAsStream(resource)?.use { it.readBytes() }
        } catch (e: IOException) {
            Logger.warn(e, "Failed to read the icon $resource of ${descriptor.toolId}")
            null
        }
        // Null here covers both a missing resource and a failed read, so a read failure logs this
        // warning too.
        return if (content == null) {
            Logger.warn("The icon $resource of ${descriptor.toolId} is missing from the classpath")
            null
        } else {
            //TODO: figure out mime and format from the image content.
            imageCache.cacheImage(
                DataUri.from("image/svg+xml", content)
            )
        }
    }
}
