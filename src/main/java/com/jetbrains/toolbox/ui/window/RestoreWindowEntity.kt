/*
 * Keeps one durable record per window id, indexed uniquely so that an id maps to at most one
 * entity. Both functions need a ChangeScope. createIfAbsent looks the id up and calls the private
 * create only when nothing matches, so repeated calls return the same entity. deleteIfExist
 * returns null when no record exists.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class RestoreWindowEntity(override val eid: EID) : Entity {
  val id by idAttr

  companion object : DurableEntityType<RestoreWindowEntity>(RestoreWindowEntity::class, ::RestoreWindowEntity) {

    private val idAttr = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)

    context(_: ChangeScope)
    fun createIfAbsent(id: WindowId): RestoreWindowEntity {
      return entity(idAttr, id) ?: create(id)
    }

    context(scope: ChangeScope)
    fun deleteIfExist(id: WindowId): Unit? {
      return entity(idAttr, id)?.let { with(scope) { it.delete() } }
    }

    context(cs: ChangeScope)
    private fun create(id: WindowId): RestoreWindowEntity = with(cs) { RestoreWindowEntity.new {
      it[idAttr] = id
      // Tags the entity with the toolbox storage key alongside the id.
      it[Durable.storageKeyAttr] = toolboxStorageKey
    } }
  }
}
