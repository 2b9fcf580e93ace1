/*
 * Keeps the application manager's local, auto, online, manual and remote entry lists, each empty
 * by default, and pairs a remote entry with a local entry for one build.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

data class ModelJson(
  val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val auto: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val online: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
  val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
) {

  fun matchLocalEntry(remoteEntry: ApplicationManagerModelRemoteEntryModel, build: String = remoteEntry.feedItem.build): ApplicationManagerModelLocalEntryModel? {
    var matchingLocalEntries: List<ApplicationManagerModelLocalEntryModel> = emptyList()

    // Searching starts only if the remote entry lists the build as installed; otherwise the result
    // is null.
    if (remoteEntry.installedBuilds.contains(build)) {
      matchingLocalEntries = local.filterByBuild(build, remoteEntry.feedItem.applicationType)

      // Local wins; auto, then manual, is searched only when earlier lists matched nothing.
      if (matchingLocalEntries.isEmpty()) {
        matchingLocalEntries = auto.filterByBuild(build, remoteEntry.feedItem.applicationType)
      }

      if (matchingLocalEntries.isEmpty()) {
        matchingLocalEntries = manual.filterByBuild(build, remoteEntry.feedItem.applicationType)
      }
    }

    return if (matchingLocalEntries.isNotEmpty()) {
      // Prefer an entry with non-null progress: matches [A, B(progress), C] give B, while [A, C]
      // give C.
      matchingLocalEntries.firstOrNull { localEntry -> localEntry.progress != null } ?: matchingLocalEntries.last()
    } else null
  }
}
