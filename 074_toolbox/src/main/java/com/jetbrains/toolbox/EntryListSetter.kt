/*
 * Replaces a channel's entry list with the given items, each wrapped as text, when applied as a
 * callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.LocalEntry
import com.jetbrains.toolbox.model.TextWrapper
import kotlin.b.p5
import kotlin.e.q8

internal class EntryListSetter(applicationManager: ApplicationManager, coroutineScope: q8, private val source: LocalEntry, private val items: List<*>) : (ChannelSettings) -> Unit {
    override fun invoke(settings: ChannelSettings) {
        // Each item is cast to String, so any other element type throws ClassCastException.
        settings.setEntries(p5.f(items.map { name -> TextWrapper(name as String) }))
    }
}
