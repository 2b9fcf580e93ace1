/*
 * Records each project it is invoked with through the diagnostics logger.
 */
package com.jetbrains.toolbox

class ProjectsRefreshJob(private val diagnosticsLogger: DiagnosticsLogger) {

    suspend operator fun invoke(project: ProjectInfo) {
        diagnosticsLogger.record(project)
    }

}
