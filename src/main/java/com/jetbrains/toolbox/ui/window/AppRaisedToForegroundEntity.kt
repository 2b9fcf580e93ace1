/*
 * Records that the app was raised to the foreground by creating an entity inside a kernel change
 * transaction.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change

class AppRaisedToForegroundEntity(override val eid: Int) : Entity {
    companion object : EntityType<AppRaisedToForegroundEntity>(AppRaisedToForegroundEntity::class, ::AppRaisedToForegroundEntity) {
        /**
         * Suspends until the change block finishes, and creates a new entity on each call.
         */
        suspend fun appRaisedToForeground() = change {
            new()
        }
    }
}
