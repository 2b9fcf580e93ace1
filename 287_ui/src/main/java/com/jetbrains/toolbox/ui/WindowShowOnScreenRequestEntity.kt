package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Request to show the given screen in the given window.
 */
class WindowShowOnScreenRequestEntity(override val eid: Int) : Entity {
    companion object : EntityType<WindowShowOnScreenRequestEntity>(WindowShowOnScreenRequestEntity::class, ::WindowShowOnScreenRequestEntity) {
        /**
         * The unique index lets the lookup in newOrUpdate return at most one request per window.
         */
        private val windowIdAttribute = requiredTransient<WindowId>("windowId", Indexing.UNIQUE)
        private val screenAttribute = requiredTransient<Screen>("screen")

        context(_: ChangeScope)
        /**
         * Keeps one request per window: an existing request gets its screen replaced instead of a
         * second entity being created.
         */
        internal fun newOrUpdate(
            window: WindowId,
            screen: Screen
        ): WindowShowOnScreenRequestEntity = when (val req = entity(windowIdAttribute, window)) {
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
