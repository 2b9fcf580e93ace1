/*
 * Builds the list of tools that can still be offered for installation, pinned to one catalog
 * version. It returns an empty list when installation is disallowed. Otherwise it queries tool
 * info that excludes the ids in orderedTools and any hidden or deprecated tools, then queries each
 * tool's builds and takes the latest build of its stable version. A tool is dropped when its
 * builds query or its version grouping yields null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import org.tinylog.kotlin.Logger

private suspend fun LocalToolStateManager.loadAvailableToolsList(
    availableToolsVersion: Long,
    orderedTools: List<Pair<ChannelId, ToolDescription>>,
    installationAllowed: Boolean,
    toolFreshness: Map<ToolId, FreshnessPeriod>,
    licenseCollection: LicenseCollection<out LicenseInfo>
): AvailableToolsList {
    // Returns before any query, so no facade calls happen when installation is disallowed.
    if (!installationAllowed) {
        Logger.debug("Tool installation is not allowed, no available tools will be returned.")
        return AvailableToolsList.empty
    }

    // Ids repeated across channels collapse here, so each id yields one Not predicate.
    val installed = orderedTools.map { (_, toolDescription: ToolDescription) -> toolDescription.toolId }.toSet()
    val notInstalledPredicates = installed.map { ToolPredicate.Not(ToolPredicate.ByToolId(it)) }

    // Only tools that are not installed, not hidden and not deprecated
    val queryResult = toolsFacade.tools.queryToolsInfoOrNull(
        predicate = ToolPredicate.And(
            notInstalledPredicates
                    + ToolPredicate.Not(ToolPredicate.Hidden)
                    + ToolPredicate.Not(ToolPredicate.Deprecated)
        ),
        availableToolsVersion = AvailableToolsVersion.Specific(availableToolsVersion)
    )

    // A null query result becomes an empty list, and sorting by ascending orderValue fixes the
    // output order.
    val availableTools = queryResult?.first.orEmpty().sortedBy { it.orderValue }
    val toolResultStates = availableTools.mapNotNull { tool ->
        val builds = toolsFacade.builds.queryBuildsOrNull(
            predicate = BuildPredicate.Multiple.All(tool.toolId),
            availableToolsVersion = AvailableToolsVersion.Specific(availableToolsVersion)
        ) ?: return@mapNotNull null

        // The builds query and the grouping into versions can each yield null, and mapNotNull then
        // skips that tool instead of failing the whole list.
        val versionsWithBuilds = builds.toVersionWithBuilds() ?: return@mapNotNull null
        val stableVersionWithBuilds = versionsWithBuilds.getStableVersion()
        val stableBuild = stableVersionWithBuilds.latestBuild

        // License info keeps only licenses valid for at least one of this tool's builds, then
        // picks the best of them at the current clock time.
        AvailableToolsList.Tool(
            id = tool.toolId,
            displayName = tool.name,
            iconUrl = stableVersionWithBuilds.version.icon,
            vendor = tool.vendor?.name,
            description = tool.description,
            htmlDescription = tool.productOverview?.htmlDescription,
            launch = tool.launched?.date,
            languages = tool.languages,
            latestBuildNumber = stableBuild.id,
            latestReleaseName = stableVersionWithBuilds.version.name,
            freshnessPeriod = orMaybeConstructFromNowOn(
                toolFreshness[tool.toolId],
                tool.launched?.date
            ),
            licenseInfo = licenseCollection
                .filter { license -> builds.any { license.validFor(it) } }
                .best(clock.now())
        )
    }

    // If the tool query returned null, isThereAnyPrerelease falls back to false.
    return AvailableToolsList(toolResultStates, isThereAnyPrerelease = queryResult?.second ?: false)
}
