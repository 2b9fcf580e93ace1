/*
 * Sets the settings model's platform to an empty object when the item has a trigger and clears it
 * otherwise; the suspend variant changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings

class ItemActionConfigurer : ItemActionHandler {

    override fun configure(item: InstalledItem, model: AppSettings) {
        val trigger = item.settings.trigger
        model.platform = if (trigger != null) {
            emptyObject()
        } else {
            null
        }
    }

    override suspend fun configureSuspend(item: InstalledItem, model: AppSettings) {
        // No asynchronous work needed.
    }
}
