/*
 * Defines a database entity for a global hotkey. The shortcut string is a serialized required
 * value, while the FusEnums entry and the callback are transient. Properties read each attribute
 * by delegation. The companion's new function, usable only inside a ChangeScope, is the single
 * place where all three are set.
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
    private val shortcutAttribute = requiredValue("shortcut", String.serializer())
    // Transient attributes are not serialized with the entity
    private val fusEntryAttribute = requiredTransient<FusEnums.GlobalShortcutActions>("fusEntry")
    private val callbackAttribute = requiredTransient<() -> Unit>("callback")

    context(_: ChangeScope)
    fun new(shortcut: String, fusEntry: FusEnums.GlobalShortcutActions, callback: () -> Unit): GlobalHotkeyEntity {
      // All three attributes are required, so each must be assigned inside this one creation
      // block.
      return new {
        it[shortcutAttribute] = shortcut
        it[fusEntryAttribute] = fusEntry
        it[callbackAttribute] = callback
      }
    }
  }
}
