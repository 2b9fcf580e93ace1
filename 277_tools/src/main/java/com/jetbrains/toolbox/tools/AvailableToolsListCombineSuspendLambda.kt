/*
 * Turns one combined snapshot of six upstream values into an AvailableToolsList and emits it to
 * the collector. The snapshot arrives as an untyped array whose positions carry, in order, a
 * numeric feed version, installed tools, an install-allowed flag, per-tool freshness, licenses and
 * the feed source. When installation is not allowed, an empty list is emitted. Otherwise, tools
 * that are not installed, hidden or deprecated are queried at that version and sorted, and each is
 * paired with its builds, stable version, best valid license and freshness. Tools whose builds or
 * version cannot be resolved are dropped.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.licensing.LicenseCollection
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryBuildsOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

class AvailableToolsListCombineSuspendLambda(
    private val manager: LocalToolStateManager,
) {
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(
        collector: FlowCollector<AvailableToolsList>,
        arrayOfObject: Array<Any?>
    ) {
        // The casts depend on the array positions listed above; an element of another type fails
        // here with a ClassCastException before anything is emitted.
        val newId = (arrayOfObject[0] as Number).toLong()
        val installedTools = arrayOfObject[1] as List<Pair<*, ToolDescription>>

        val allowed = arrayOfObject[2] as Boolean
        val freshness = arrayOfObject[3] as Map<ToolId, FreshnessPeriod?>

        val licenses = arrayOfObject[4] as LicenseCollection
        val feedSource = arrayOfObject[5] as FeedSource

        val availableToolsList: AvailableToolsList

        if (!allowed) {
            Logger.debug("Tool installation is not allowed, no available tools will be returned.")
            availableToolsList = AvailableToolsList.empty
        } else {
            // Only the toolId of each pair's second element is used, and the set collapses
            // duplicates, so each installed id yields exactly one exclusion predicate.
            val toolIds = installedTools.map { tool -> tool.second.toolId }.toSet()
            // Only tools that are neither installed, hidden nor deprecated are offered
            val baseFilter = toolIds.map { ToolPredicate.Not(ToolPredicate.ByToolId(it)) }
                .plus(ToolPredicate.Not(ToolPredicate.Hidden))
                .plus(ToolPredicate.Not(ToolPredicate.Deprecated))
            // The same newId is used for both the tools query and the per-tool builds query, so
            // the list reflects one feed version. A null result becomes an empty list, which leads
            // to emitting an empty tool list rather than throwing.
            val availableTools = queryToolsInfoOrNull(
                manager.toolsFacade.tools,
                ToolPredicate.And(
                    baseFilter
                ),
                AvailableToolsVersion.Specific(newId)
            ) ?: emptyList()

            val sortedTools = availableTools.sortedWith(AvailableToolsListSortedBy())

            // A tool is skipped when its builds query returns null or the manager cannot form a
            // version from those builds. The result can be shorter than sortedTools but keeps its
            // order.
            val mapped = sortedTools.mapNotNull { singleTool ->
                val builds = queryBuildsOrNull(
                    manager.toolsFacade.builds,
                    BuildPredicate.all(singleTool.toolId),
                    AvailableToolsVersion.Specific(newId),
                ) ?: return@mapNotNull null

                val version = manager.toVersionWithBuilds(builds) ?: return@mapNotNull null
                val stableVersion = getStableVersion(version)
                // Licenses are narrowed to those that match this tool's builds before best picks
                // one for the current clock time.
                val validLicenses = licenses.filter(AvailableToolsListValidLicenses(builds))
                val freshness1 =
                    freshness[singleTool.toolId]
                val toolCode = singleTool.toolId
                val name = singleTool.name
                val vendor = singleTool.vendor?.name
                val tips = singleTool.description
                val overview =
                    singleTool.productOverview?.htmlDescription
                val launchDate = singleTool.launched?.date
                val languages = singleTool.languages
                val icon = stableVersion.version.icon
                val stableBuild = stableVersion.latestBuild.id
                val versionName = stableVersion.version.name
                // When the freshness map has no entry for this tool, freshness1 is null and is
                // passed on together with the launch date.
                val bundledFreshness = manager.orMaybeConstructFromNowOn(freshness1, singleTool.launched?.date)
                val license = validLicenses.best(manager.clock.now())
                AvailableToolsList.Tool(
                    toolCode,
                    name,
                    icon,
                    vendor,
                    tips,
                    overview,
                    launchDate,
                    languages,
                    stableBuild,
                    versionName,
                    bundledFreshness,
                    license,
                )
            }
            availableToolsList = AvailableToolsList(mapped, feedSource)
        }
        // Exactly one list is emitted per incoming snapshot, whether it is empty or not.
        collector.emit(availableToolsList)
    }

}
