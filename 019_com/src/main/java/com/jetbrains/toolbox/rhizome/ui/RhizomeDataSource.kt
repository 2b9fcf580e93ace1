/*
 * Implements the Compose DataSource by swapping the thread-local DbContext. Starting an
 * observation installs a read-tracking context over the flow's current value, and the hash of each
 * witnessed pattern is reported as a dependency. Pausing swaps in the untracked original DB, and
 * ending or resuming restores the context that was returned earlier. Because the context is
 * thread-local, each start/end and pause/resume pair must run on the same thread. Isolation does
 * nothing.
 */
package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.DataSource
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Pattern
import com.jetbrains.rhizomedb.ReadTrackingContext
import com.jetbrains.rhizomedb.ReadTrackingQueryAPI
import com.jetbrains.rhizomedb.withReadTrackingContext
import fleet.kernel.DbSource
import fleet.kernel.FlowDbSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Compose data source backed by a Rhizome DB state flow.
 * Reads made during an observation are reported to Compose through a read-tracking DB context.
 */
class RhizomeDataSource(private val dbStateFlow: StateFlow<DB>) : DataSource<DbContext<*>?, Nothing?> {
  /**
   * Exposes the same state flow as a kernel DbSource.
   */
  val dbSource: DbSource = FlowDbSource(dbStateFlow, name = "RhizomeDataSource")

  override fun startObservation(recordDependency: (Any) -> Boolean): DbContext<*>? {
    val previousDbContext = DbContext.threadLocal.get()
    val dbContext = DbContext(withReadTrackingContext(dbStateFlow.value, object : ReadTrackingContext {
      override fun witness(pattern: Pattern) {
        recordDependency(pattern.hash)
      }
    }), null)
    DbContext.threadLocal.set(dbContext)
    return previousDbContext
  }

  override fun endObservation(previousObservation: DbContext<*>?) {
    DbContext.threadLocal.set(previousObservation)
  }

  override fun pauseCurrentObservation(): DbContext<*>? {
    val previousDbContext = DbContext.threadLocal.get()
    val currentDb = previousDbContext?.impl
    // If no read-tracking context is active, including when there is no context at all, the
    // current context is left in place and returned unchanged.
    if (currentDb !is ReadTrackingQueryAPI) return previousDbContext
    DbContext.threadLocal.set(DbContext(currentDb.original, previousDbContext))
    return previousDbContext
  }

  override fun resumeCurrentObservation(pausedObservation: DbContext<*>?) {
    DbContext.threadLocal.set(pausedObservation)
  }

  override fun startIsolation(recordChange: ((Any) -> Unit)?): Nothing? {
    return null
  }

  override fun endIsolation(throwable: Throwable?, previousIsolation: Nothing?) {
  }
}
