/*
 * Handles log collection for local projects by only writing a warning; no logs are gathered.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import org.tinylog.kotlin.Logger

object DummyProjectLogCollector : ProjectLogCollector {
    override fun collectLogs(projectId: ProjectId) {
        Logger.warn("Logs collection is not supported for local projects.")
    }
}
