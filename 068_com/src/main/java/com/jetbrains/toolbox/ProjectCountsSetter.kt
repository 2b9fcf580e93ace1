/*
 * Fills the local-project counters of an analytics record, taking each count from the given
 * project entries except the hidden count, which comes from current settings. It is invoked as a
 * function on a LocalProjects target.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.fus.FusFieldDescriptions.LocalProjects

internal class ProjectCountsSetter(
    private val localEntries: List<ApplicationManagerModelProjectEntry>,
    private val analytics: JetBrainsAnalyticsImpl,
) : (LocalProjects) -> Unit {
    override fun invoke(p: LocalProjects) {
        ApplicationManagerImpl.applicationHandlers()

        p.setAll(localEntries.size)
        p.setSpace(
            localEntries.count {
                // Count projects with any VCS entry whose repo provider is Space.
                it.project.vcsInfo.any { vcs ->
                    vcs.repoProvider?.type == RepoType.Space
                }
            }
        )
        p.setFavorites(localEntries.count { it.project.favorite })
        // This count comes from settings rather than localEntries, so it is independent of the
        // total set above.
        p.setHidden(analytics.settingsManager.settings.value.hiddenProjects.size)
        // A project is counted once if either its light or its dark icon URL is non-empty.
        p.setWithCustomIcon(localEntries.count { it.project.lightIconUrl.isNotEmpty() || it.project.darkIconUrl.isNotEmpty() })
    }
}
