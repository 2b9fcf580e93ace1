/*
 * Fills a Projects usage record from the remote project entries: the total count, and how many
 * have the Space project type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Projects
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ProjectsStatusesLambda(private val remoteEntries: List<ApplicationManagerModelProjectEntry>) : Lambda<Unit>(1), Function1<Projects, Unit> {
  override fun invoke(projects: Projects) {
    projects.all = remoteEntries.size
    // Both counts are zero for an empty list.
    projects.space = remoteEntries.count { it.project.type == ProjectType.Space }
  }
}
