/*
 * Focus requests are stored as database entities, each pointing at a target window. Every window
 * runs RhizomeFocusWorker with its own id, picks up the requests aimed at it, brings itself to the
 * front and takes focus, then deletes the request so that it is handled only once.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowScope
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

/**
 * A request to focus one live window, made by [WindowEntity.requestFocus].
 */
class WindowFocusRequestEntity(override val eid: Int) : Entity {

  companion object : EntityType<WindowFocusRequestEntity>(WindowFocusRequestEntity::class, ::WindowFocusRequestEntity) {
    /**
     * The reference is required, so a request always names the window it is for.
     */
    private val targetAttr = requiredRef<WindowEntity>("targetWindow")

    context(_: ChangeScope)
    fun new(window: WindowEntity): WindowFocusRequestEntity = new {
      it[targetAttr] = window
    }
  }

  val targetWindow by targetAttr
}

@Composable
fun WindowScope.RhizomeFocusWorker(id: WindowId) {
  DatabaseEffect(id) {
    // Requests whose target has a different id are left alone, so each window's worker handles
    // only its own.
    val requests = each(WindowFocusRequestEntity).filter { r -> r.targetWindow.id == id }
    requests.launchOnEach { request ->
      // The window is raised and focused, and the handled request is removed.
      window.toFront()
      window.requestFocus()
      change { delete(request) }
    }
  }
}
