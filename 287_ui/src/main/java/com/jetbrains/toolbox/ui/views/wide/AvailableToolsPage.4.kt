package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.platform.tools.entities.ToolConfigurationEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolNoticeEntity
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.installedTool
import com.jetbrains.toolbox.platform.tools.entities.isChildTool
import com.jetbrains.toolbox.platform.tools.entities.mutating.toolUpdate
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolDownloadLocalRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolInstallRequest
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.toolUninstallRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.toolLaunchRequest
import com.jetbrains.toolbox.platform.tools.entities.requests.toolUpdateRequest
import com.jetbrains.toolbox.ui.page.components.PageGridScope
import com.jetbrains.toolbox.valueMatches

/** Installable = not already installed */
fun List<AvailableTool>.installable(orderedTools: List<ToolInfoEntity>): List<AvailableTool> {
    val installedIds = orderedTools.mapTo(LinkedHashSet()) { it.toolId }
    return filter { it.toolId !in installedIds }
}

/**
 * Returns only the tools whose name, description or category matches [query], sorted by decreasing
 * relevance (name hits first, then description, then category). If [query] is empty the input is
 * returned unchanged.
 */
fun List<AvailableTool>.rankedByQuery(query: String): List<AvailableTool> {
    if (query.isEmpty()) return this
    return map { tool ->
        var rank = 0
        // The weights 4, 2 and 1 give each combination of hits its own rank. A name hit alone (4)
        // still beats description plus category (3).
        if (tool.name.valueMatches(query)) rank += 4
        if (tool.description.orEmpty().valueMatches(query)) rank += 2
        if (tool.categoryName.orEmpty().valueMatches(query)) rank += 1
        tool to rank
    }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .map { it.first }
}

/**
 * Maps a reorder nudge in [direction] to the target index for a card at [from] in a grid with
 * [columns] columns and [count] items, or `null` when the move is a no-op (edge of the grid,
 * or target outside the list).
 */
internal fun reorderTargetIndex(
    from: Int,
    count: Int,
    columns: Int,
    direction: ReorderNudge,
): Int? {
    // An empty list or an out-of-range from always yields null.
    if (from !in 0 until count) return null
    val target = when (direction) {
        ReorderNudge.Left -> from - 1
        ReorderNudge.Right -> from + 1
        // Up and Down clamp to the first or last item instead of failing, so a partial move still
        // happens. With columns = 4, Up from 2 gives 0, and Down from 5 with count 7 gives 6.
        ReorderNudge.Up -> (from - columns).coerceAtLeast(0)
        ReorderNudge.Down -> (from + columns).coerceAtMost(count - 1)
    }
    // This drops Left at 0 (-1), Right at the last item (count), and a clamp that lands back on
    // from, such as Up from 0.
    return target.takeIf { it in 0 until count && it != from }
}

/** Whether a tool's update can be applied as part of "Update all". */
fun InstalledToolEntity.isUpdateAllEligible(): Boolean {
    if (!canBeUpdated) return false
    // Any pending request on the tool excludes it from "Update all".
    if (toolInstallRequest(toolInfo) != null) return false
    if (toolUpdateRequest(toolInfo) != null) return false
    if (toolUninstallRequest(toolInfo) != null) return false
    if (toolDownloadLocalRequest(toolInfo) != null) return false
    return toolUpdate(toolInfo)?.updateInfo?.isReadyToApply == true
}

/** Renders [tools] as grid items, each keyed by its tool id. */
@Composable
fun PageGridScope.availableToolItems(
    tools: List<AvailableTool>,
    item: @Composable PageGridScope.(AvailableTool) -> Unit,
) {
    for (tool in tools) {
        // Keying by tool id keeps each card's composition state with its tool when the list is
        // filtered or reordered.
        key(tool.toolId) {
            item(tool)
        }
    }
}

private fun ToolInfoEntity.hasCardState(): Boolean {
    val installed = installedTool(this)
    // Child tools never get card state, even with pending requests.
    return if (installed?.isChildTool == true) {
        false
    } else {
        toolInstallRequest(this) != null ||
            toolUpdateRequest(this) != null ||
            toolUninstallRequest(this) != null ||
            toolDownloadLocalRequest(this) != null ||
            installedTool(this) != null
    }
}

/**
 * Why [this] can't be launched right now, or `null` if it can. Launch-restricting notices (highest
 * level first) take precedence over the generic "configuring by enterprise" state.
 */
private fun ToolInfoEntity.launchBlockReason(): LocalizableString? {
    val notice = ToolNoticeEntity.findAllByToolInfo(this)
        .filter { ToolNoticeEntity.Restriction.Launch in it.restrictions }
        .maxByOrNull { it.level.ordinal }
    // Only the highest-level launch notice is checked. If it has no message, lower notices are not
    // consulted.
    if (notice?.message != null) return notice.message
    if (installedTool(this)?.let { ToolConfigurationEntity.findByInstalledTool(it)?.isBeingConfigured } == true &&
        toolLaunchRequest(this)?.status != ToolLaunchRequestEntity.Status.RUNNING
    ) {
        return trl("Configuring by enterprise")
    }
    return null
}
