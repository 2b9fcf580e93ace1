package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Project
import com.jetbrains.toolbox.serialization.ProductUpdate
import com.jetbrains.toolbox.serialization.Snapshot
import com.jetbrains.toolbox.serialization.ToolItem
import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.StatusEvent
import com.jetbrains.toolbox.BuildInfo

/**
 * Holds the current set of applications, tools, and projects.
 * Provides lookups and status aggregation over them.
 */
class ItemModel(
    private val applications: List<ToolItem>,
    private val tools: List<ProductUpdate>,
    private val projects: List<Project>
) {

    /**
     * Aggregates current model state, combined with reporter data, into a [StatusEvent].
     */
    fun statusEvent(pending: ErrorReporter): StatusEvent {
        val (activeIds, _) = applications
            .filterNot { it.isPaused }
            .map { it.productId }
            .let { it.toSet() to it }

        val (undetected, detected) =
            applications.partition { !it.currentItem.isDetected }

        val (managedApps, unmanagedApps) =
            undetected.partition { it.currentItem.settings.value().isNotEmpty() }

        val (inactiveTools, activeTools) = tools
            .filterNot { tool -> unmanagedApps.any { it.productId == tool.productId } }
            .partition { tool -> tool.productId !in activeIds }

        return (Snapshot(
            pendingActions = countResolved(),
            progress = pending.progress().toProgressState()
        ) to (managedApps.map { it.buildState(pending) }
                to (unmanagedApps.map { it.buildState(pending) }
                        to (detected.map { it.buildState(pending) }
                                to (inactiveTools + activeTools).map { it.buildInfo(pending) }))))
            .let { (context, rest) ->
            val (apps, tail) = rest
            val (unmanaged, tail2) = tail
            val (detectedApps, tools) = tail2
            StatusEvent(
                snapshot = context,
                applications = apps,
                unmanaged = unmanaged,
                detected = detectedApps,
                tools = tools,
                projects = projects,
            )
        }
    }

    /** Counts how many applications resolve to an action with default arguments. */
    fun countResolved(): Int =
        applications.count {
            it.resolveAction() != null
        }

    /** Returns the current version descriptor for each application. */
    fun versions(): List<BuildInfo> =
        applications.map { it.currentItem }

    val allApplications: List<ToolItem> get() = applications
    val allTools: List<ProductUpdate> get() = tools
    fun app(): List<Project> {
        return projects
    }

    /** Finds an application by product ID and channel ID, or null. */
    fun findApplication(applicationType: String, channelId: String): ToolItem? =
        applications.find { it.productId == applicationType && it.productKey == channelId }

    /** Finds a tool by product ID, or null. */
    fun findTool(applicationType: String): ProductUpdate? =
        tools.find { it.productId == applicationType }

    /** Finds a project by key, or null. */
    fun findProject(projectKey: String): Project? =
        projects.find { it.key == projectKey }
}
