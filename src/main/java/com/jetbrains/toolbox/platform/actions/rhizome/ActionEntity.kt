/*
 * Stores each registered action as a database entity and looks actions up by id, tag or
 * direct-shortcut flag. register must run inside a change scope. It copies the action's id, flag,
 * shortcuts and tags into attributes. The indexed attributes back the three lookup functions in
 * the companion.
 */
package com.jetbrains.toolbox.platform.actions.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.ActionId
import com.jetbrains.toolbox.platform.actions.ActionTag
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import kotlinx.serialization.builtins.serializer

class ActionEntity(override val eid: EID) : Entity {
  val action: Action by ActionAttr
  val identifier: ActionId by IdentifierAttr
  val shortcuts: Set<CommonTrigger> by ShortcutsAttr

  companion object : EntityType<ActionEntity>(ActionEntity::class, ::ActionEntity) {
    val ActionAttr = requiredTransient<Action>("action")
    /**
     * The unique index means byId finds at most one entity per id.
     */
    val IdentifierAttr = requiredTransient<ActionId>("identifier", Indexing.UNIQUE)
    val DirectShortcutsEnabledAttr = requiredValue<Boolean>(
      "directShortcutsEnabled",
      Boolean.serializer(),
      Indexing.INDEXED
    )
    val ShortcutsAttr = manyValues<CommonTrigger>(
      "shortcuts",
      CommonTrigger.serializer(),
      Indexing.INDEXED
    )
    val TagsAttr = manyTransient<ActionTag>("tags", Indexing.INDEXED)

    context(_: ChangeScope)
    fun register(action: Action): ActionEntity {
      return new {
        it[ActionAttr] = action
        it[IdentifierAttr] = action.id
        it[DirectShortcutsEnabledAttr] = action.directShortcutsEnabled
        it[ShortcutsAttr] = action.shortcuts
        it[TagsAttr] = action.tags
      }
    }

    /**
     * Returns null when no action with this id is registered.
     */
    fun byId(id: ActionId): ActionEntity? = IdentifierAttr.entities(id).firstOrNull()

    fun byTag(tag: ActionTag): Set<ActionEntity> = TagsAttr.entities(tag)

    /**
     * Looks up the indexed Boolean attribute with the value true, so it returns only actions
     * registered with the flag set.
     */
    fun withDirectShortcutsEnabled(): Set<ActionEntity> = DirectShortcutsEnabledAttr.entities(true)
  }
}
