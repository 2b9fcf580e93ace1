/*
 * Concatenates feed and extra tools, merges them through the facade, runs the updaters, and wraps
 * the result, keeping the feed's fromTbe flag.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolWithVersions

internal class AvailableToolsMerger(
    private val updaters: Collection<AvailableToolsUpdater>,
    private val facade: LocalAvailableToolsFacade,
) {
    /**
     * Merge parsed feed tools with additional tools and apply all registered updaters.
     */
    operator fun invoke(
        feed: LocalAvailableToolsFacade.ToolsWithSource,
        additional: List<ToolWithVersions>
    ): AvailableTools {
        val allTools = feed.tools + additional
        val mergedTools = facade.mergeTools(allTools)
        // Updaters chain in collection order, each getting the previous output; with none, the
        // merged set passes through unchanged.
        val updatedTools = updaters.fold(mergedTools) { tools, updater ->
            updater.update(tools)
        }
        return with(facade) { AvailableTools.from(updatedTools, feed.fromTbe) }
    }
}
