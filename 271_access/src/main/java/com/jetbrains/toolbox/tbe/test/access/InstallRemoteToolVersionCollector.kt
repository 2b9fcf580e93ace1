/*
 * Turns each upstream AvailableVersions snapshot into at most one downstream version: the first
 * exact versionName match if a name is given, else the first qualityName match.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.flow.FlowCollector

// Picks the version by name if one is given, otherwise by quality.
class InstallRemoteToolVersionCollector(
  private val collector: FlowCollector<AvailableVersions.Version>,
  private val versionName: String?,
  private val qualityName: String?
) : FlowCollector<AvailableVersions?> {
  override suspend fun emit(value: AvailableVersions?) {
    val installVersion: AvailableVersions.Version? =
      if (versionName != null) {
        value?.versions?.find { it.versionName == versionName }
      } else {
        value?.versions?.find { it.qualityName == qualityName }
      }

    // A null snapshot or no match is skipped, so downstream may receive nothing.
    if (installVersion != null) {
      collector.emit(installVersion)
    }
  }
}
