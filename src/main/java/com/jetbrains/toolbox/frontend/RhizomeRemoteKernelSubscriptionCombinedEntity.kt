/*
 * Three kinds of payload (a snapshot entity, a vector clock map and a broadcast transaction) are
 * wrapped as variants of one sealed, serializable type, so a single stream can carry all of them.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
sealed interface RhizomeRemoteKernelSubscriptionCombinedEntity {
  @Serializable
  data class Snapshot(val entity: DurableSnapshot.DurableEntity) : RhizomeRemoteKernelSubscriptionCombinedEntity

  @Serializable
  data class VectorClock(val clock: Map<UID, Long>) : RhizomeRemoteKernelSubscriptionCombinedEntity

  @Serializable
  data class Transaction(val tx: RemoteKernel.Broadcast) : RhizomeRemoteKernelSubscriptionCombinedEntity
}
