/*
 * Merging keeps the DB with the later timestamp (on a tie, the other's) and unites both change
 * sets.
 */
package com.jetbrains.toolbox.rhizome.ui

import com.jetbrains.rhizomedb.DB
import fleet.kernel.timestamp

internal data class CollectedChanges(
  val db: DB = DB.empty(),
  val changes: Set<Long> = emptySet()
) {
  operator fun plus(other: CollectedChanges) = CollectedChanges(
    if (db.timestamp > other.db.timestamp) db else other.db,
    changes + other.changes,
  )
}
