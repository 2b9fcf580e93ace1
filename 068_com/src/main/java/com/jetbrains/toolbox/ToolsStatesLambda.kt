/*
 * When invoked, copies a tool's feed item, channel settings, custom location and name, local
 * install state, quality and heap setting into a Tool usage record.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.fus.FusFieldDescriptions.Tool
import java.util.Locale
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class ToolsStatesLambda(private val rootItem: RemoteFeedItem,
                        private val settings: ChannelSettings,
                        private val customDir: String?,
                        private val customName: String?,
                        private val local: ApplicationManagerModelLocalEntry,
                        private val quality: ApplicationQuality,
                        private val settingsModel: ToolSettingsModel) : Lambda<Unit>(1), Function1<Tool, Unit> {
  override fun invoke(tool: Tool) {
    tool.product = rootItem.applicationType
    tool.build = rootItem.build
    // stayOn holds the pinned version's name, or null when no version filter is set; stayOnEnabled
    // mirrors that same null check.
    tool.stayOn = settings.filter.version?.name
    tool.stayOnEnabled = settings.filter.version != null
    tool.autoupdateEnabled = settings.installAutomatically
    tool.customDirectory = customDir
    tool.customName = customName
    tool.manuallyInstalled = local.isDetected
    // Quality is reported only for tools not detected locally; for detected ones the field is left
    // as it was.
    if (!local.isDetected) {
      // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
      tool.quality = quality.name.lowercase(Locale.ROOT)
    }
    // heapSize is set only when both the intellij settings and xmx are present; otherwise the
    // record keeps its existing value.
    settingsModel.intellij?.xmx?.let { tool.heapSize = it }
  }
}
