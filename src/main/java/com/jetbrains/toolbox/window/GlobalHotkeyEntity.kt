/*
 * Models a global hotkey as a rhizomedb entity holding a shortcut string, a
 * FusEnums.GlobalShortcutActions entry and a callback. The companion object declares the three
 * required attributes and provides new(), which sets all of them.
 */
package com.jetbrains.toolbox.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.serialization.builtins.serializer

class GlobalHotkeyEntity(override val eid: Int) : Entity {
    val shortcut: String by shortcutAttribute
    val fusEntry: FusEnums.GlobalShortcutActions by fusEntryAttribute
    val callback: () -> Unit by callbackAttribute

    companion object : EntityType<GlobalHotkeyEntity>(GlobalHotkeyEntity::class, ::GlobalHotkeyEntity) {
        /**
         * Only the shortcut attribute is given a serializer; the other two are declared with
         * requiredTransient and no serializer.
         */
        private val shortcutAttribute = requiredValue("shortcut", String.serializer())
        private val fusEntryAttribute = requiredTransient<FusEnums.GlobalShortcutActions>("fusEntry")
        private val callbackAttribute = requiredTransient<() -> Unit>("callback")

        /**
         * new() can only be called where a ChangeScope is in context.
         */
        context(_: ChangeScope)
        fun new(
            shortcut: String,
            fusEntry: FusEnums.GlobalShortcutActions,
            callback: () -> Unit
        ): GlobalHotkeyEntity = new {
            it[shortcutAttribute] = shortcut
            it[fusEntryAttribute] = fusEntry
            it[callbackAttribute] = callback
        }
    }
}
