package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Eid
import com.jetbrains.rhizomedb.Pattern
import com.jetbrains.rhizomedb.ReadTrackingContext
import com.jetbrains.rhizomedb.withReadTrackingContext
import fleet.kernel.FlowDbSource
import fleet.kernel.boundContext
import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

suspend fun Transactor.installRhizomeDataSource(block: (RhizomeDataSource) -> Unit): Nothing = coroutineScope {
    val transactor = this@installRhizomeDataSource
    val dbState = MutableStateFlow(transactor.dbSource.latest)
    val collectedChanges = mutableStateOf(CollectedChanges(dbState.value))

    val applyObserver = Snapshot.registerApplyObserver { changed, _ ->
        if (collectedChanges in changed) {
            val (db, changes) = collectedChanges.value
            // Writing collectedChanges already invalidated every composition that read the store (see
            // the read tracking below); the changed patterns need no further call.
            // Publish the db in the same step as the invalidation, so recomputed dependants read
            // the matching version.
            dbState.value = db
            // Start an empty batch from the applied db, so the next apply invalidates only changes
            // made after this one.
            collectedChanges.value = CollectedChanges(db)
        }
    }

    launch(Dispatchers.Swing) {
        invalidateDependantsForTransactions(collectedChanges, transactorLog = transactor.log)
    }

    val source = RhizomeDataSource(dbStateFlow = dbState)
    // Reads on threads that no coroutine or transaction has bound to a DB (the composition) go to
    // the published db and read collectedChanges, so Compose recomposes them after a transaction.
    val previousFallback = DbContext.fallback
    val tracked = DbContext(
        withReadTrackingContext(FlowDbSource(dbState, "compose").boundContext().impl, object : ReadTrackingContext {
            override fun witness(id: Eid) {
                collectedChanges.value
            }

            override fun witness(pattern: Pattern) {
                collectedChanges.value
            }
        }),
        null,
        source.dbSource,
    )
    DbContext.fallback = tracked
    try {
        block(source)
        // Registrations stay live until the scope is cancelled, then both are disposed.
        awaitCancellation()
    }
    finally {
        applyObserver.dispose()
        if (DbContext.fallback === tracked) DbContext.fallback = previousFallback
    }
}

private suspend fun invalidateDependantsForTransactions(collectedChangesState: MutableState<CollectedChanges>, transactorLog: Flow<SubscriptionEvent>) {
    transactorLog.collect {
        when (it) {
            is SubscriptionEvent.First -> Unit
            is SubscriptionEvent.Next -> {
                // Transactions without novelty write no state and trigger no invalidation.
                if (it.change.novelty.isNotEmpty()) {
                    val changedPatterns = it.change.novelty.flatMap { datom ->
                        Pattern.patternHashes(datom.eid, datom.attr, datom.value).asIterable()
                    }.toSet()
                    // Merge into the pending batch instead of replacing it, so every transaction
                    // between two snapshot applies still gets invalidated.
                    collectedChangesState.value = collectedChangesState.value.plus(CollectedChanges(it.db, changedPatterns))
                }
            }
            is SubscriptionEvent.Reset -> Unit
        }
    }
}
