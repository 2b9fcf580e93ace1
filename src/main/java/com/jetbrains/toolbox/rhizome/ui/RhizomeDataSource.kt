package com.jetbrains.toolbox.rhizome.ui

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Eid
import com.jetbrains.rhizomedb.ReadTrackingContext
import com.jetbrains.rhizomedb.ReadTrackingQueryAPI
import com.jetbrains.rhizomedb.withReadTrackingContext
import fleet.kernel.DbSource
import fleet.kernel.FlowDbSource
import kotlinx.coroutines.flow.StateFlow

/**
 * Class that integrates a [DB] state flow with the snapshot observation logic used by Compose
 * for state tracking and UI updates: reads made under an observation are reported to the caller.
 */
class RhizomeDataSource(
    private val dbStateFlow: StateFlow<DB>,
) {
    val dbSource: DbSource = FlowDbSource(dbStateFlow, "RhizomeDataSource")

    /**
     * Installs a read-tracking context over the current DB value so each entity read is reported
     * to recordDependency, and returns the prior context for endObservation to restore.
     */
    fun startObservation(
        recordDependency: (Any) -> Boolean
    ): DbContext<*>? {
        val previousObservation = DbContext.threadLocal.get()
        DbContext.threadLocal.set(
            DbContext(
                withReadTrackingContext(
                    dbStateFlow.value,
                    object : ReadTrackingContext {
                        override fun witness(id: Eid) {
                            recordDependency(id)
                        }
                    },
                ),
                null,
            )
        )
        return previousObservation
    }

    fun endObservation(previousObservation: DbContext<*>?) {
        DbContext.threadLocal.set(previousObservation)
    }

    fun pauseCurrentObservation(): DbContext<*>? {
        // With no context installed there is nothing to pause, so null is returned.
        val currentObservation = DbContext.threadLocal.get() ?: return null
        // A context without read tracking stays installed and is returned unchanged.
        return when (val q = currentObservation.impl) {
            is ReadTrackingQueryAPI -> {
                // Pause the currently installed read tracking context by replacing it with one
                // reading from the original, untracked query API.
                DbContext.threadLocal.set(DbContext(q.original, currentObservation))
                currentObservation
            }
            else -> currentObservation
        }
    }

    fun resumeCurrentObservation(pausedObservation: DbContext<*>?) {
        DbContext.threadLocal.set(pausedObservation)
    }

    /**
     * Isolation is not supported: no state is returned, and endIsolation does nothing.
     */
    fun startIsolation(recordChange: ((Any) -> Unit)?): Nothing? = null

    fun endIsolation(throwable: Throwable?, previousIsolation: Nothing?) {}
}
