/*
 * Adapts the Rhizome RPC service to RemoteKernel, forwarding subscriptions and passing
 * transactions from a channel to the remote one at a time.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.frontend.subscribe
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.Transaction
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

internal class ToolboxRemoteKernel(
  private val actualRemote: ToolboxRhizomeRemoteKernelRpc,
  private val coroutineScope: CoroutineScope,
) : RemoteKernel {
  override suspend fun subscribe(author: UID?): RemoteKernel.Subscription {
    return actualRemote.subscribe(coroutineScope, author)
  }

  override suspend fun transact(frontendTxs: ReceiveChannel<Transaction>) {
    // Returns at once; the held scope then sends transactions in channel order until the channel
    // closes or the scope is cancelled.
    coroutineScope.launch {
      for (tx in frontendTxs) {
        actualRemote.transact(tx)
      }
    }
  }
}
