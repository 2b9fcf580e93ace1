/*
 * Holds local and remote application entries and turns them into a JSON model, with local entries
 * grouped by detection state and install source. toJSON sorts local entries in two passes, then
 * converts each group with the shared pending actions. Remote entries are converted without them.
 * The other methods count entries that have a default update and look up entries by type, and by
 * channel for local ones.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

class ApplicationManagerModel(
  val localEntries: List<ApplicationManagerModelLocalEntry>,
  val remoteEntries: List<ApplicationManagerModelRemoteEntry>
) {
  fun toJSON(pending: ApplicationPendingActions): ModelJson {
    // Detected entries go to the detected group whatever their settings say.
    val localPartition = localEntries.partition { item ->
      item.localItem.isDetected()
    }
    val localEntriesDetected = localPartition.first
    val localEntriesNotDetected = localPartition.second
    // Null settings count as not installed via link, so such entries end up in notInstalled.
    val localNotDetectedPartition = localEntriesNotDetected.partition { item ->
      item.settings?.installedViaLink == true
    }
    val localEntriesNotDetectedInstalledViaLink = localNotDetectedPartition.first
    val localEntriesNotDetectedNotInstalledViaLink = localNotDetectedPartition.second

    val notInstalled: List<ApplicationManagerModelLocalEntry> = localEntriesNotDetectedNotInstalledViaLink
    val installed: List<ApplicationManagerModelLocalEntry> = localEntriesNotDetectedInstalledViaLink
    val detected: List<ApplicationManagerModelLocalEntry> = localEntriesDetected
    val remote: List<ApplicationManagerModelRemoteEntry> = remoteEntries

    val notInstalledJson = notInstalled.map { entry -> entry.toJSON(pending) }
    val installedJson = installed.map { entry -> entry.toJSON(pending) }
    val detectedJson = detected.map { entry -> entry.toJSON(pending) }
    val remoteJson = remote.map { entry -> entry.toJSON() }
    // Argument order is notInstalled, installed, detected, remote.
    return ModelJson(notInstalledJson, installedJson, detectedJson, remoteJson)
  }

  fun getDefaultUpdatesCount(): Int {
    val entries: Iterable<ApplicationManagerModelLocalEntry> = localEntries
    var count = 0
    // A negative count can only mean the Int wrapped past its maximum, so the loop throws instead
    // of returning it.
    for (element in entries) {
      if (element.getDefaultUpdateItem() != null) count++
      if (count < 0) throw ArithmeticException("Count overflow has happened.")
    }
    return count
  }

  fun findLocalEntry(applicationType: String, channelId: String): ApplicationManagerModelLocalEntry? {
    // Returns the first match in list order, or null when nothing matches or the list is empty.
    for (element in localEntries) {
      val entry = element
      val entryApplicationType = entry.applicationType
      val entryChannelId = entry.channelId
      val found = entryApplicationType == applicationType && entryChannelId == channelId
      if (found) {
        return entry
      }
    }
    return null
  }

  fun findRemoteEntry(applicationType: String): ApplicationManagerModelRemoteEntry? {
    // Matches on application type alone and returns the first hit.
    for (element in remoteEntries) {
      val entry = element
      val entryApplicationType = entry.applicationType
      val found = entryApplicationType == applicationType
      if (found) {
        return entry
      }
    }
    return null
  }
}
