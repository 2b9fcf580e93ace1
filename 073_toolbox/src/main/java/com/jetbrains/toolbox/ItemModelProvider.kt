/*
 * Fills an item's AppSettings with shell-script settings in one pass, taking the preferred path
 * from SettingsStore2 and the qualified name, label and label list from ItemLabels. Because
 * groupByName skips this item, the list holds only labels of items at other install paths.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.SettingsData

class ItemModelProvider(private val environment: SettingsStore2, private val labeler: ItemLabels) : ItemActionHandler {
    override fun fillModel(item: InstalledItem, model: AppSettings) {
        val shellScriptName = environment.preferredPath

        // The first flag matches the only case where getQualifiedName can return a name.
        model.setShellScripts(
            SettingsData(
                item.isNotDetected && item.settings.intellijPlatform != null,
                shellScriptName != null,
                shellScriptName,
                labeler.getQualifiedName(item),
                labeler.getLabel(item),
                labeler.groupByName(item).keys.toList()
            )
        )
    }

    override suspend fun fillModelAsync(item: InstalledItem, model: AppSettings) {
    }
}
