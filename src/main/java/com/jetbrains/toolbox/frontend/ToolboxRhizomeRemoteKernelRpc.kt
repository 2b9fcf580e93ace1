package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.Transaction
import fleet.kernel.rebase.asKernelStream
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch
import kotlinx.rpc.annotations.Rpc

/**
 * The backend's shared entities as the frontend process reaches them over RPC: one combined stream
 * (the snapshot, then the vector clock, then the transactions) and the frontend's transactions back.
 */
@Rpc
interface ToolboxRhizomeRemoteKernelRpc {
  fun getRhizomeSubscription(author: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity>

  suspend fun transact(data: Transaction)
}

/**
 * Splits the combined stream back into a [RemoteKernel.Subscription], collecting it in [scope].
 * The snapshot is read whole before the vector clock is awaited: the clock comes only after it.
 */
suspend fun ToolboxRhizomeRemoteKernelRpc.subscribe(scope: CoroutineScope, author: UID?): RemoteKernel.Subscription {
  val snapshotChannel = Channel<DurableSnapshot.DurableEntity>(Channel.BUFFERED)
  val vectorClock = CompletableDeferred<Map<UID, Long>>()
  val transactionChannel = Channel<RemoteKernel.Broadcast>(Channel.UNLIMITED)
  scope.launch {
    val failure = runCatching {
      getRhizomeSubscription(author).collect(SubscribeCollector<Unit>(snapshotChannel, vectorClock, transactionChannel))
    }.exceptionOrNull()
    snapshotChannel.close(failure)
    vectorClock.completeExceptionally(failure ?: IllegalStateException("The subscription ended before its vector clock"))
    transactionChannel.close(failure)
  }
  val snapshot = snapshotChannel.toList()
  return RemoteKernel.Subscription(snapshot.asFlow().asKernelStream(), vectorClock.await(), transactionChannel.asKernelStream())
}
