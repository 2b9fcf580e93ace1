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

/**
 * Installs a RhizomeDataSource handling invalidation to the dependants, so they could
 * subscribe to the data source and receive the updates to this data source.
 */
suspend fun installRhizomeDataSource(
  transactor: Transactor,
  block: (RhizomeDataSource) -> Unit
) = coroutineScope {
  // Advances only from the apply observer, not directly from the transactor.
  val dbState = MutableStateFlow(transactor.dbState.value)

  val collectedChangesState = mutableStateOf(CollectedChanges(dbState.value))

  // Observe changes from the collectedChangesState, so it would invalidate the
  // dependants of the RhizomeDataSource
  val snapshotObserver = Snapshot.registerApplyObserver { changedSet, snapshot ->
    if (changedSet.contains(collectedChangesState)) {
      val (updatedDb, changes) = collectedChangesState.value
      DataSource.invalidateDependants(changes)
      dbState.value = updatedDb
      // Resets the accumulator to an empty change set at the new db, so the next apply carries
      // only transactions collected after this one.
      collectedChangesState.value = CollectedChanges(updatedDb)
    }
  }

  // Collect the transactor log on the Swing thread
  launch(Dispatchers.Swing) {
    invalidateDependantsForTransactions(collectedChangesState, transactor.log)
  }

  val rhizomeDataSource = RhizomeDataSource(dbState)
  val registeredDataSource = DataSource.register(rhizomeDataSource)
  try {
    block(rhizomeDataSource)
    awaitCancellation()
  }
  catch (e: Throwable) {
    // awaitCancellation never returns normally, so this catch runs on every exit, whether block
    // throws or the scope is cancelled, and both registrations are always disposed.
    snapshotObserver.dispose()
    registeredDataSource.dispose()
    throw e
  }
}


/**
 * Iterate through the transactor.log, and collect the changed projections
 * to invoke invalidateDependants on them when [Snapshot] is modified
 */
private suspend fun invalidateDependantsForTransactions(
  collectedChangesState: MutableState<CollectedChanges>,
  transactorLog: Flow<SubscriptionEvent>,
) = transactorLog.collect { subscriptionEvent ->
  when (subscriptionEvent) {
    is SubscriptionEvent.First -> {}
    is SubscriptionEvent.Next -> {

      // Ignore empty transactions
      if (subscriptionEvent.change.novelty.isNotEmpty()) {
        // toSet drops pattern hashes shared by several datoms of one transaction.
        val append = subscriptionEvent.change.novelty.flatMap { datom ->
          Pattern.patternHashes(e = datom.eid, a = datom.attr, v = datom.value).asIterable()
        }.toSet()
        // Merges into the pending changes instead of replacing them, so transactions between two
        // snapshot applies are all invalidated together.
        collectedChangesState.value = collectedChangesState.value + CollectedChanges(subscriptionEvent.db, append)
      }
    }
    is SubscriptionEvent.Reset -> {}
  }
}
