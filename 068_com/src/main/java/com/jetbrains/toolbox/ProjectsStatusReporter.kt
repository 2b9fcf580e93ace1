/*
 * Fills a Projects record from the remote project entries: all gets the total entry count, space
 * only those whose project type is Space.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Projects

internal class ProjectsStatusReporter(val remoteEntries: List<ApplicationManagerModelProjectEntry>) : (Projects) -> Unit {
  override fun invoke(p: Projects) {
    p.all = remoteEntries.size
    p.space = remoteEntries.count { it.project.type == ProjectType.Space }
  }
}
