/*
 * Replaces the entries under one tag in app settings with the given key-value items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppChannelEntry
import com.jetbrains.toolbox.model.AppSettings
import kotlin.e.q8

internal class TagItemsApplier(applicationManager: ApplicationManager, coroutineScope: q8, private val tag: String, private val items: List<AppChannelEntry>) : (AppSettings) -> Unit {
    override fun invoke(settings: AppSettings) {
        // Clearing runs before adding, so an empty items list leaves the tag with no entries
        // added.
        settings.clearEntries(tag)
        items.forEach {
            settings.addEntry(it.getKey(), it.getValue(), true, tag)
        }
    }
}
