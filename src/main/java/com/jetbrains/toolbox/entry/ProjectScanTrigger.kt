package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.project.ProjectRefreshTrigger

/**
 * This class adds no debouncing or filtering; callers decide how often scans happen.
 */
internal class ProjectScanTrigger(
    private val projectRefreshTrigger: ProjectRefreshTrigger
) {

    // The flag value is ignored; every emission requests a project scan.
    suspend operator fun invoke(value: Boolean) {
        projectRefreshTrigger.emit(ProjectRefreshTrigger.Event.SCAN)
    }
}
