package com.jetbrains.toolbox.rhizome.ui

import androidx.compose.runtime.DataSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import com.jetbrains.rhizomedb.Pattern
import fleet.kernel.SubscriptionEvent
import fleet.kernel.Transactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

suspend fun installRhizomeDataSource(transactor: Transactor, block: (RhizomeDataSource) -> Unit) = coroutineScope {
    val dbState = MutableStateFlow(transactor.dbSource.latest)
    val collectedChanges = mutableStateOf(CollectedChanges(dbState.value))

    val applyObserver = Snapshot.registerApplyObserver { changed, _ ->
        if (collectedChanges in changed) {
            val (db, changes) = collectedChanges.value
            // these are the compose specific calls:
            DataSource.invalidateDependants(changes = changes)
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

    val source = RhizomeDataSource(dbSource = dbState)
    val dataRegistration = DataSource.register(source)
    try {
        block(source)
        // Registrations stay live until the scope is cancelled, then both are disposed.
        awaitCancellation()
    }
    finally {
        applyObserver.dispose()
        dataRegistration.dispose()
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
