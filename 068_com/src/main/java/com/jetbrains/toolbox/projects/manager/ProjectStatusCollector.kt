/*
 * Collects each emitted list of project entries from a flow and passes it to the manager's
 * statistics manager as project statuses.
 */
package com.jetbrains.toolbox.projects.manager

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import kotlinx.coroutines.flow.FlowCollector

class ProjectStatusCollector(private val manager: LocalProjectsManagerImpl) : FlowCollector<List<ApplicationManagerModelProjectEntry>> {
    override suspend fun emit(value: List<ApplicationManagerModelProjectEntry>) {
        // Each list is passed on as received, including an empty one.
        manager.statisticsManager.reportProjectStatuses(value)
    }
}
