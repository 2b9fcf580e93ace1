/*
 * Keeps one pending show request per window id in the entity store and lets a coroutine react to
 * it. requestShow runs inside a ChangeScope and either creates the request or merges into the
 * existing one. collectRequests watches the request for one id and passes each emitted entity to
 * the handler.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId

import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.query
import fleet.kernel.useEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer

/**
 * An entity that is used to request a window to be shown.
 */
class WindowShowRequestEntity(override val eid: Int) : Entity {

  val id: WindowId by idAttribute
  val minimized: Boolean by minimizedAttribute

  companion object : EntityType<WindowShowRequestEntity>(WindowShowRequestEntity::class, { WindowShowRequestEntity(it) }) {
    // The unique index lets entity(idAttribute, id) look up the single request for a window.
    private val idAttribute = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val minimizedAttribute = requiredValue("minimized", Boolean.serializer())

    context(_: ChangeScope)
    // For example, a pending request with minimized=true followed by requestShow(id, false) leaves
    // minimized=false, while two minimized calls keep it true.
    fun requestShow(id: WindowId, minimized: Boolean = false) {
      val request = entity(idAttribute, id)
      if (request != null) {
        // A pending request stays minimized only if the new one asks for that too
        request[minimizedAttribute] = minimized && request.minimized
      }
      else {
        new {
          it[idAttribute] = id
          it[minimizedAttribute] = minimized
        }
      }
    }

    suspend fun collectRequests(id: WindowId, handler: suspend CoroutineScope.(WindowShowRequestEntity) -> Unit) {
      // The query emits nothing useful while no request exists, so filterNotNullMaybe drops those
      // empty results before the handler runs.
      query { entity(idAttribute, id) }.filterNotNullMaybe().collect {
        useEntity(it) { request ->
          handler(request)
        }
      }
    }
  }
}
