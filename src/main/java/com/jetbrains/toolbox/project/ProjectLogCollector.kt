package com.jetbrains.toolbox.project

/**
 * Collects the logs of a project's tool for the user to send with a problem report.
 */
interface ProjectLogCollector {
  fun collectLogs(projectId: ProjectId)
}
