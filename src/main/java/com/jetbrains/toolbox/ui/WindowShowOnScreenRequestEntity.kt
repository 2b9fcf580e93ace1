/*
 * Records, per window, a request to show a screen, and acts on it in the UI. requestShow, run
 * inside a change scope, first asks for the window to be shown, then creates or updates that
 * window's screen request. WindowOnScreenWorker, composed for one window, watches request entities
 * whose window id matches and navigates its Navigator to each request's screen, tagged as a window
 * activation.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity

/**
 * Request to show the given screen in the given window.
 */
class WindowShowOnScreenRequestEntity(override val eid: Int) : Entity {
    companion object : EntityType<WindowShowOnScreenRequestEntity>(WindowShowOnScreenRequestEntity::class, ::WindowShowOnScreenRequestEntity) {
        /**
         * The unique index lets newOrUpdate find an existing request by window id, so each window
         * holds at most one request.
         */
        private val windowIdAttribute = requiredTransient<WindowId>("windowId", Indexing.UNIQUE)
        private val screenAttribute = requiredTransient<Screen>("screen")

        context(_: ChangeScope)
        internal fun newOrUpdate(
            window: WindowId,
            screen: Screen
        ): WindowShowOnScreenRequestEntity = when (val req = entity(windowIdAttribute, window)) {
            // With no request for this window, a new one gets both attributes; otherwise only the
            // existing request's screen is replaced.
            null -> new {
                it[windowIdAttribute] = window
                it[screenAttribute] = screen
            }
            else -> req.apply { set(req, screenAttribute, screen) }
        }
    }

    val windowId: WindowId by windowIdAttribute
    val screen: Screen by screenAttribute
}

/**
 * Shows the window and switches it to the specified [Screen]
 */
context(_: ChangeScope)
fun WindowShowRequestEntity.Companion.requestShow(windowId: WindowId, screen: Screen) {
  // The window show request and the screen request are made in this same change scope.
  requestShow(windowId)
  WindowShowOnScreenRequestEntity.newOrUpdate(windowId, screen)
}

@Composable
fun WindowOnScreenWorker(id: WindowId, navigator: Navigator) = DatabaseEffect(Unit) {
  // Requests for other windows are filtered out, so this worker's navigator only acts on its own
  // window id.
  each(WindowShowOnScreenRequestEntity)
    .filter { it.windowId == id }
    .launchOnEach { request ->
      request.useEntity { navigator.navigate(request.screen, uiGenerator = FusEnums.UIGenerator.WINDOW_ACTIVATION) }
    }
}
