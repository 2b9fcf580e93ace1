/*
 * Each variant of the combined subscription stream goes to its own consumer: snapshot entities and
 * transactions into separate channels, and the clock into a deferred. Receiving the clock also
 * closes the snapshot channel, so a snapshot reader's loop ends there.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeCollector<T>(
  private val snapshotChannel: Channel<DurableSnapshot.DurableEntity>,
  private val vectorClock: CompletableDeferred<Map<UID, Long>>,
  private val transactionChannel: Channel<RemoteKernel.Broadcast>,
) : FlowCollector<RhizomeRemoteKernelSubscriptionCombinedEntity> {
  override suspend fun emit(value: RhizomeRemoteKernelSubscriptionCombinedEntity) {
    when (value) {
      is RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot -> {
        // send can suspend until the reader takes the entity, and it throws if the channel was
        // already closed by an earlier clock.
        snapshotChannel.send(value.entity)
      }
      is RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock -> {
        // complete returns false and keeps the first value if a second clock arrives.
        vectorClock.complete(value.clock)
        // the vector clock ends the snapshot stream
        snapshotChannel.close()
      }
      is RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction -> {
        transactionChannel.send(value.tx)
      }
    }
  }
}
