/*
 * Builds and refreshes InstalledTool records for detected IntelliJ-based IDEs, and matches a
 * detected install to a catalog tool. createInstalledTool merges the install's product-info with
 * the catalog version and build, preferring product-info values. updateToolFromProductInfo
 * reapplies fresh product-info to an existing record and keeps old values where the new data has
 * none. findTool narrows catalog candidates by product code and vendor, then by flavor set, then
 * by data directory base name. Every method casts the product info to IntelliJProductInfo, so
 * callers must check supports first.
 */
package com.jetbrains.toolbox.managers.product

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsOrNull

import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.DateTimeFormat

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class IntelliJToolProductHandler(
    os: Os,
    private val intelliJDefaultDirectoryProvider: IntelliJDefaultDirectoryProvider,
    private val availableToolsFacade: AvailableToolsFacade,
) : ToolProductHandler {
    /**
     * Product-info launcher and java paths are relative to this folder, so "../MacOS/idea" on Mac
     * resolves to "Contents/Resources/../MacOS/idea" and normalizes to "Contents/MacOS/idea".
     */
    private val relativeProductInfoPath: Path = when (os) {
        Os.Mac -> "Contents/Resources/"
        Os.Windows -> "."
        Os.Linux -> "."
    }.toPath()
    /**
     * Group 1 captures the leading letters before the digits and dots, so "IntelliJIdea2024.1"
     * yields "IntelliJIdea".
     */
    private val dataDirectoryNameRegex = Regex("([a-zA-Z]+)[0-9.]+")
    /**
     * Parses compact dates with no separators, such as "20240404" to 2024-04-04.
     */
    private val majorReleaseDateFormat: DateTimeFormat<LocalDate> = LocalDate.Format {
        year()
        monthNumber()
        dayOfMonth()
    }

    /**
     * The other overrides cast to IntelliJProductInfo without checking, so they throw
     * ClassCastException for any product info this rejects.
     */
    override fun supports(productInfo: DetectedProductInfo): Boolean = productInfo is IntelliJProductInfo

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo as IntelliJProductInfo
        // The detected tool instance's icon is likely the most precise, but fallback to the version
        val icon = detectedToolInstance.icon
            ?: version?.icon
        // Only the first launch entry is used; an empty list leaves both the launcher and the java
        // path null.
        val launch = productInfo.launch.firstOrNull()
        val launchCommand = launch?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
        val directories = intelliJDefaultDirectoryProvider.directories(productInfo)
        val defaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories
        // The build's declared config directories are passed to override on the provider's
        // directories; a null result means no IntelliJ extension is attached below.
        val defaultIDEDirectories = directories.override(defaultConfigDirectories?.toIDEDirectories())
        val productCode = productInfo.productCode
        // The product-info is more precise than the available version
        val majorVersionReleaseDate = productInfo.majorVersionReleaseDate
            ?.let {
                // A product-info date not in the compact form becomes null, so the catalog
                // licensing date is used instead, parsed in ISO form such as "2024-04-04" and
                // skipped when empty.
                try {
                    LocalDate.parse(it, majorReleaseDateFormat)
                } catch (e: Exception) {
                    null
                }
            }
            ?: version?.licensing?.releaseDate?.takeIf { it.isNotEmpty() }?.let(LocalDate::parse)
        // A blank sales code is stored as null.
        val salesCode = version?.licensing?.salesCode.takeUnless(String?::isNullOrBlank)
        val buildNumber = productInfo.buildNumber
        val javaPath = launch?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
        val supportsRemoteDevelopment = build?.supportsRemoteDevelopment
        val support = build?.fileAssociationsSupport
        // Without a build, a default AdditionalInstallAction is stored instead of null.
        val postInstall = build?.postInstall ?: AdditionalInstallAction()
        val preUninstall = build?.preUninstall ?: AdditionalInstallAction()
        val extension = defaultIDEDirectories?.let { IntelliJToolExtension(it.toFeedType(), productCode = productCode) }
        // ordinalBuildNumber is left null, and propertiesDetected is true because the data came
        // from the install's product-info; the version name falls back to product-info when there
        // is no catalog version.
        return InstalledTool(
            toolId = availableTool.toolId,
            toolName = availableTool.name,
            icon = icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            majorVersionReleaseDate = majorVersionReleaseDate,
            salesCode = salesCode,
            buildNumber = buildNumber,
            ordinalBuildNumber = null,
            launchCommandDefault = launchCommand,
            supportsRemoteDevelopment = supportsRemoteDevelopment,
            javaPath = javaPath,
            propertiesDetected = true,
            fileAssociationsSupport = support,
            postInstall = postInstall,
            preUninstall = preUninstall,
            extensions = listOfNotNull(extension)
        )
    }

    /**
     * Only the icon, release date, build number, launcher and java paths and the IntelliJ
     * extensions change; every other field of the installed tool is carried over.
     */
    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo as IntelliJProductInfo
        // The detected tool instance's icon is likely the most precise, but fallback to the installed tool's
        val icon = detectedToolInstance.icon ?: installedTool.icon
        val buildNumber = productInfo.buildNumber
        // The product-info is more precise than the previous version
        val majorVersionReleaseDate = productInfo.majorVersionReleaseDate
            ?.let {
                try {
                    LocalDate.parse(it, majorReleaseDateFormat)
                } catch (e: Exception) {
                    null
                }
            }
            ?: installedTool.majorVersionReleaseDate
        // As in createInstalledTool, only the first launch entry is read, but a missing path keeps
        // the previously stored one.
        val launch = productInfo.launch.firstOrNull()
        val launchCommand = launch?.launcherPath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
            ?: installedTool.launchCommandDefault
        val javaPath = launch?.javaExecutablePath?.let { relativeProductInfoPath.resolve(it.toPath()).normalized() }
            ?: installedTool.javaPath
        return installedTool.copy(
            icon = icon,
            majorVersionReleaseDate = majorVersionReleaseDate,
            buildNumber = buildNumber,
            launchCommandDefault = launchCommand,
            javaPath = javaPath,
        ).let { tool ->
            if (tool.extensions.none { it is IntelliJToolExtension }) {
                // No IntelliJ extension to modify, nothing is added
                tool.copy(extensions = tool.extensions + listOfNotNull<ToolExtension>(null))
            } else {
                // Each IntelliJ extension has its directories recomputed from the product-info,
                // with the extension's own stored directories passed as the override; it keeps its
                // product code when already set.
                tool.copy(extensions = tool.extensions.mapNotNull { extension ->
                    when (extension) {
                        is IntelliJToolExtension -> {
                            val directories = intelliJDefaultDirectoryProvider.directories(productInfo)
                                .override(extension.defaultConfigDirectories?.toIDEDirectories())
                            extension.copy(
                                defaultConfigDirectories = directories?.toFeedType(),
                                productCode = extension.productCode ?: productInfo.productCode
                            )
                        }
                        else -> extension
                    }
                })
            }
        }
    }

    /**
     * Returns null when the query fails or finds nothing; otherwise it always returns one of the
     * product-code matches.
     */
    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): ToolWithVersions? {
        val info = detectedToolInstance.productInfo as IntelliJProductInfo
        val productVendor = info.productVendor?.lowercase()
        val productCode = info.productCode
        val dataDirectoryName = info.dataDirectoryName
        val productFlavors = info.flavors.map { it.id }.toSet()
        // Vendor is compared lowercased; a JetBrains or missing vendor uses the product code
        // alone, while vendor "Google" adds ByVendor("google").
        val predicate = ToolPredicate.ByProductCode(productCode.value).let { predicate ->
            when (productVendor) {
                "JetBrains".lowercase(),
                null -> predicate
                else -> ToolPredicate.And(predicate, ToolPredicate.ByVendor(productVendor))
            }
        }
        // Only the first destructured component, the matching tools, is used.
        val (matchingTools) = availableToolsFacade.tools
            .queryToolsOrNull(predicate, AvailableToolsVersion.Current)
            ?: return null
        // Prefer the tool with the fewest flavors
        val toolMatchingProductCode = matchingTools
            .minByOrNull { it.tool.intelliJProperties?.flavors?.size ?: -1 }
            ?: return null
        // The fallback chosen above ranks a tool without flavor data at -1, so it beats any tool
        // that lists flavors, even an empty list; later steps return this fallback when they
        // cannot decide.
        if (matchingTools.size == 1) {
            return toolMatchingProductCode
        }
        // The flavor sets must be equal; a tool without IntelliJ properties yields null and never
        // equals even an empty set. With no equal set, matching continues by data directory.
        if (containsFlavors(info)) {
            matchingTools.firstOrNull {
                    it.tool.intelliJProperties?.flavors?.map { it.id }?.toSet() == productFlavors
                }
                ?.let { return it }
            }
        // Without a data directory name there is nothing left to discriminate by.
        if (dataDirectoryName == null) {
            return toolMatchingProductCode
        }
        Logger.debug("Multiple available tools match IntelliJ product code $productCode, using data directory name $dataDirectoryName to discriminate")
        // A tool matches when any build of any version has a config directory whose base name
        // equals the install's, for example "PyCharmCE2024.1" and "PyCharmCE2023.3" both giving
        // "PyCharmCE".
        val toolsMatchingDataDirectory = matchingTools.filter { tool ->
            tool.versions.flatMap { it.builds }.any { build ->
                val configBaseName = build.intelliJProperties
                    ?.defaultConfigDirectories?.config?.expanded?.name?.let(::baseName)
                baseName(dataDirectoryName) == configBaseName
            }
        }
        // With several matches, the first in query order wins.
        val toolMatchingDataDirectory = toolsMatchingDataDirectory.firstOrNull() ?: run {
            Logger.debug("No tools matching $dataDirectoryName, using first one (${toolMatchingProductCode.tool.toolId} ${toolMatchingProductCode.tool.name})")
            return toolMatchingProductCode
        }
        if (toolsMatchingDataDirectory.size == 1) {
            Logger.debug("The only tool matching $dataDirectoryName is ${toolMatchingDataDirectory.tool.toolId} ${toolMatchingDataDirectory.tool.name}")
        } else {
            Logger.debug("Several tools are matching $dataDirectoryName, using first one ${toolMatchingDataDirectory.tool.toolId} ${toolMatchingDataDirectory.tool.name}")
        }
        return toolMatchingDataDirectory
    }

    /**
     * From build 241.0 on, flavors are compared even when the product lists none, so an empty set
     * then selects a tool declaring an empty flavor list.
     */
    private fun containsFlavors(productInfo: IntelliJProductInfo): Boolean {
        return productInfo.flavors.isNotEmpty() || productInfo.buildNumber >= BuildNumber("241.0")
    }

    /**
     * A name that does not fully match the regex, such as one with a hyphen, is compared whole.
     */
    private fun baseName(dataDirectoryName: String) = dataDirectoryNameRegex.matchEntire(dataDirectoryName)?.groupValues?.get(1) ?: dataDirectoryName
}
