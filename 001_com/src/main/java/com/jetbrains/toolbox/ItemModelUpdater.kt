/*
 * Sets the model's intellijPlatform to an empty JSON object when the item's settings have an sdk,
 * and clears it otherwise; handleAsync does nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2

class ItemModelUpdater : ItemHandler2 {

    override fun handle(item: InstalledTool, model: AppSettings2) {
        model.intellijPlatform = if (item.settings.sdk != null) JsonFactory.getEmptyObject() else null
    }

    override suspend fun handleAsync(item: InstalledTool, model: AppSettings2) {
    }
}
