/*
 * Fills the local-projects usage fields from the given entries: the total, favorites, and projects
 * with a custom light or dark icon URL. The hidden count is taken from the settings'
 * hiddenProjects list instead of the entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class ProjectsStatusRecorder(private val localEntries: List<ApplicationManagerModelProjectEntry>,
                                     private val analytics: JetBrainsAnalyticsImpl) :
  (FusFieldDescriptions.LocalProjects) -> Unit {
  override fun invoke(projects: FusFieldDescriptions.LocalProjects) {
    projects.all = localEntries.size
    // A project counts once even with several Space repositories, and a null repoProvider never
    // matches.
    projects.space = localEntries.count { project -> project.project.vcsInfo.any { it.repoProvider?.type == RepoType.Space } }
    projects.favorites = localEntries.count { it.project.favorite }
    projects.hidden = analytics.settingsManager.settings.value.hiddenProjects.size
    projects.withCustomIcon = localEntries.count { it.project.lightIconUrl.isNotEmpty() || it.project.darkIconUrl.isNotEmpty() }
  }
}
