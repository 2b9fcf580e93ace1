/*
 * Copies one tool's state into a Tool record when invoked: product and build from the root feed
 * item, the pinned version and auto-update from channel settings, then custom location, detection
 * and heap size.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Tool

internal class ToolsStatesReporter(
  val rootItem: RemoteFeedItem,
  val settings: ChannelSettings,
  val customDir: String?,
  val customName: String?,
  val local: ApplicationManagerModelLocalEntry,
  val quality: ApplicationQuality,
  val settingsModel: ToolSettingsModel
) :
  (Tool) -> Unit {
  override fun invoke(tool: Tool) {
    tool.product = rootItem.applicationType
    tool.build = rootItem.build
    tool.stayOn = settings.filter.version?.name
    // Both fields come from the same filter version, so a null version gives stayOn null and
    // stayOnEnabled false.
    tool.stayOnEnabled = settings.filter.version != null
    tool.autoupdateEnabled = settings.installAutomatically
    tool.customDirectory = customDir
    tool.customName = customName
    tool.manuallyInstalled = local.isDetected
    // Quality is written only for tools not detected locally, as the lowercased enum name.
    if (!local.isDetected) {
      tool.quality = quality.name.lowercase()
    }
    // Heap size is set only when intellij settings and xmx are both present.
    settingsModel.intellij?.xmx?.let { tool.heapSize = it }
  }
}
