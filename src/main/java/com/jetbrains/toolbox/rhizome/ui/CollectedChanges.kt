/*
 * Merges batches of collected changes: adding two keeps the later DB snapshot and the union of
 * their change IDs.
 */
package com.jetbrains.toolbox.rhizome.ui

import com.jetbrains.rhizomedb.DB
import fleet.kernel.timestamp

internal data class CollectedChanges(val db: DB = DB.empty(), val changes: Set<Long> = setOf()) {
    operator fun plus(other: CollectedChanges): CollectedChanges {
        // When the timestamps are equal, the DB from other is kept.
        val db =
            if (db.timestamp > other.db.timestamp) {
                db
            } else other.db
        return CollectedChanges(db, changes + other.changes)
    }
}
