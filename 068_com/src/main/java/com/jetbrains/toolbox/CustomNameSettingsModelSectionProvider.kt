/*
 * Fills a tool's settings model with the custom names already given to other installed
 * applications; applying the section changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.CustomNamesModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class CustomNameSettingsModelSectionProvider(private val modelHolder: ApplicationManagerModelHolder) : SettingsModelSectionProvider {

    override fun generateModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) {
        // Entries with the same install directory as the item are skipped, so its own name is not
        // listed, and blank names are dropped.
        val appNames = modelHolder.model.value.localEntries
            .filter { !it.localItem.isEqualByInstallDir(item) }
            .map { it.customName }
            .filter { it.isNotEmpty() }
        model.customNames = CustomNamesModel(appNames)
    }

    override suspend fun applyModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel
    ) {
        /* nothing to apply */
    }
}
