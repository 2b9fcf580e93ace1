/*
 * Adapts a RemoteKernelImpl to ToolboxRhizomeRemoteKernelRpc. A subscription becomes one flow of
 * snapshot entries, then a vector clock, then transactions. Every transact call feeds one shared
 * channel, which is passed to the inner kernel only once.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.RhizomeRemoteKernelSubscriptionCombinedEntity
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc

import fleet.kernel.Transactor
import fleet.kernel.rebase.defaultInstructionSet
import fleet.kernel.rebase.RemoteKernelImpl
import fleet.kernel.rebase.Transaction
import fleet.util.UID

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

import org.tinylog.kotlin.Logger

class RhizomeRemoteKernelImpl(transactor:Transactor, coroutineScope:CoroutineScope) : ToolboxRhizomeRemoteKernelRpc {
  val innerImpl = RemoteKernelImpl(transactor, coroutineScope, defaultInstructionSet.decoder())

  /**
   * Stays null until the first transact call installs the channel that every later call sends
   * into.
   */
  val transactChannel = AtomicReference<Channel<Transaction>>(null)

  override fun getRhizomeSubscription(author: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity> {
    return channelFlow {
      val innerSub = innerImpl.subscribe(author)
      innerSub.snapshot.toFlow().collect {
        send(RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot(it))
      }

      // Sent only after the whole snapshot has been collected, so receivers get the clock between
      // the snapshot and the transactions.
      send(RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock(innerSub.vectorClock))
      innerSub.txs.toFlow().collect {
        send(RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction(it))
      }
    }
  }

  override suspend fun transact(data: Transaction) {
    Logger.info("Started transaction " + data.id)
    val existingChannel = transactChannel.get()
    if(existingChannel != null) {
      existingChannel.send(data)
    } else {
      // Holds up to 64 transactions before send suspends.
      val newChannel = Channel<Transaction>(64)
      newChannel.send(data)
      // Only the caller whose swap succeeds passes its channel to innerImpl. A losing caller
      // resends its data to the winner's channel and drops its own.
      val otherChannel = transactChannel.compareAndExchange(null, newChannel)
      if (otherChannel == null) {
        innerImpl.transact(newChannel)
      } else {
        otherChannel.send(data)
      }
    }
    Logger.info("Done with transaction " + data.id)
  }
}
