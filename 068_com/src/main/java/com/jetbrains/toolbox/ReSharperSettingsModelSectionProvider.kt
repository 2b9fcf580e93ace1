package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.serialization.json.JsonObject

class ReSharperSettingsModelSectionProvider : SettingsModelSectionProvider {
  override fun generateModelSettingsSection(toolItem: LocalFeedItem, toolSettingsModel: ToolSettingsModel) {
    toolSettingsModel.resharper = toolItem.feedItem.resharper?.let { JsonObject(emptyMap()) }
  }

  override suspend fun applyModelSettingsSection(toolItem: LocalFeedItem, appliedModel: ToolSettingsModel) = Unit
}
