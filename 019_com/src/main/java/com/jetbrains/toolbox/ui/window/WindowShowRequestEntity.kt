/*
 * Stores at most one pending show request per window id in the rhizome database, found through the
 * unique id index, and lets the window react to it. requestShow, run inside a ChangeScope, updates
 * the existing entity for the id or creates a new one. collectRequests queries the same id and
 * runs the handler each time the query yields a non-null entity, ignoring that entity's contents.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId

import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.query

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer

/**
 * Request to show some window
 */
class WindowShowRequestEntity(override val eid: EID) : Entity {
  val id: WindowId by idAttribute
  val minimized: Boolean by minimizedAttribute
  companion object : EntityType<WindowShowRequestEntity>(WindowShowRequestEntity::class, ::WindowShowRequestEntity) {
    private val idAttribute = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val minimizedAttribute = requiredValue("minimized", Boolean.serializer())

    context(_: ChangeScope)
    fun requestShow(id: WindowId, minimized: Boolean = false) {
      val request = entity(idAttribute, id)
      if (request != null) {
        // A repeated request merges with the pending one, and the window stays minimized only if
        // both ask for it: pending true plus new false gives false, true plus true gives true.
        request[minimizedAttribute] = minimized && request.minimized
      }
      else {
        WindowShowRequestEntity.new {
          it[idAttribute] = id
          it[minimizedAttribute] = minimized
        }
      }
    }

    suspend fun collectRequests(id: WindowId, handler: suspend CoroutineScope.() -> Unit) {
      query {
        entity(idAttribute, id)
      }.filterNotNullMaybe()
        .collect {
          handler()
        }
    }
  }
}
