package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.ApplicationPackageType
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
     * Built once when the source is constructed, so the icon is read and cached before the first
     * collector subscribes. The flow holds one tool, and nothing in this class emits a new value.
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
     * Describes the tool as a single placeholder version "Latest" with one build. The build has
     * number "0", no download URL and zero sizes, so it carries no real release data. The icon is
     * set on the version only; the tool's own icon stays null.
     */
    private fun toolWithVersions(descriptor: CommandLineToolDescriptor, icon: ImageId?): ToolWithVersions {
        // The tool id also serves as the build's product code and inside its module id. For
        // example, an id value "foo" gives "urn:toolbox:cli-tool:foo".
        val descriptorToolId = descriptor.toolId
        return ToolWithVersions(
            tool = AvailableTool(
                id = descriptorToolId,
                name = descriptor.name,
                aliases = emptyList(),
                vendor = descriptor.vendor?.let { Vendor(name = it, presentableName = it) },
                description = descriptor.description,
                embeddedProductPriority = 1000,
                icon = null,
                homePageUrl = descriptor.homeUrl,
                helpPageUrl = null,
                releaseNotes = emptyList(),
                licensingId = null,
                overview = ProductOverview(descriptor.description, descriptor.links),
                trial = null,
                releaseNotesUrl = null,
            ),
            versions = listOf(
                VersionWithBuilds(
                    version = AvailableVersion(
                        applicationVersion = "Latest",
                        toolId = descriptorToolId,
                        quality = ApplicationQuality(
                            codeName = "Release",
                            sortKey = 10000,
                        ),
                        majorVersion = ApplicationMajorVersion("Latest", 0),
                        icon = icon,
                        productCode = null,
                        previousProductCode = null,
                    ),
                    builds = listOf(
                        AvailableBuild(
                            buildNumber = BuildNumber("0"),
                            productCode = descriptorToolId,
                            applicationVersion = "Latest",
                            downloadUrl = null,
                            applicationPackageType = ApplicationPackageType.Unknown,
                            sizeInBytes = 0,
                            releaseNotesUrl = null,
                            appModuleShortId = "urn:toolbox:cli-tool:${descriptorToolId.value}",
                            installedSizeInBytes = 0L,
                            dependencies = emptyList(),
                            launchers = emptyList(),
                            customProperties = emptyMap(),
                            environmentVariables = emptyMap(),
                        )
                    )
                )
            ),
            toInstall = emptySet(),
        )
    }

    /**
     * Returns null, and never throws an IOException, when no resource is declared, the resource
     * cannot be found, or reading it fails.
     */
    private fun loadIcon(descriptor: CommandLineToolDescriptor, imageCache: ImageCache): ImageId? {
        val resource = descriptor.iconResource ?: return null
        val content = try {
            // The path resolves against the descriptor's class, so a name without a leading slash
            // is relative to that class's package. `use` closes the stream even if reading throws.
            descriptor.javaClass.getResourceAsStream(resource)?.use { it.readBytes() }
        } catch (e: IOException) {
            Logger.warn(e, "Failed to read the icon $resource of ${descriptor.toolId}")
            null
        }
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
