package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Pushes recomputed [IdeRestrictionDto]s to the installed IDEs' service clients.
 *
 * @param clientProvider the component providing the IDE connections
 */
class IdeRestrictionPusher(private val clientProvider: EnterpriseStationCommsClientProvider) {

  private val pushInProgress = AtomicBoolean(false)

  // Restrictions that were already delivered, keyed by the IDE they were aimed at, so the next push can skip the ones that did not change.
  private var alreadySent = mapOf<ChannelId, IdeRestrictionDto>()

  /**
   * Delivers [requests] to their IDE clients, skipping IDEs that already hold an equal restriction and IDEs whose client cannot be resolved right now.
   *
   * Runs at most one push at a time: a call that arrives while another one is still in flight is dropped rather than queued.
   */
  suspend fun pushRestrictions(requests: List<IdeRestrictionRequest>) {
    if (!pushInProgress.compareAndSet(false, true)) {
      Logger.debug { "A restriction push is already in progress, skipping this one" }
      return
    }

    try {
      val plan = planPushes(pushesFor(requests) { toolInstance -> clientProvider.provideConnection(toolInstance, IdeRestrictionMetaInfo) }, alreadySent)
      Logger.debug { "Current push plan ${plan.toSend.map { "Channel=${it.channelId}, Value=${it.payload}" }}, already sent ${plan.unchanged}" }
      alreadySent = plan.unchanged + send(plan.toSend)
    } finally {
      pushInProgress.set(false)
    }
  }

  /**
   * Delivers [pushes] and returns what was actually delivered, keyed by the IDE each one was aimed at.
   *
   * An IDE missing from the returned map is one the push failed for and will be resent on the next push.
   */
  private suspend fun send(pushes: List<IdeRestrictionPush>): Map<ChannelId, IdeRestrictionDto> {
    val delivered = linkedMapOf<ChannelId, IdeRestrictionDto>()
    for (push in pushes) {
      val connection = push.client.ideConnection
      try {
        push.client.request(IdeRestrictionMetaInfo, push.payload)
        // Record only what was actually delivered, so a failed push is resent on the next push instead of being deduplicated away
        delivered[push.channelId] = push.payload
        Logger.info { "Sent the IDE restriction ${push.payload} to ${connection.productCode} ${connection.toolVersion}" }
      } catch (e: Exception) {
        currentCoroutineContext().ensureActive() // Re-throw cancellations instead of swallowing them
        Logger.warn(e, "Failed to send the IDE restriction to ${connection.connectionId}")
      }
    }
    return delivered
  }
}

/**
 * Pairs each of [requests] with its IDE service client resolved via [resolveClient].
 *
 * Requests whose client cannot be resolved are dropped.
 */
private fun pushesFor(requests: List<IdeRestrictionRequest>, resolveClient: (ToolInstance) -> StationServicesClientToIde?): List<IdeRestrictionPush> =
  requests.mapNotNull { request ->
    val client = resolveClient(request.toolInstance) ?: return@mapNotNull null
    IdeRestrictionPush(request.channelId, client, request.payload)
  }

/**
 * Splits [current] into the pushes to send and the restrictions the IDEs already hold.
 */
private fun planPushes(current: List<IdeRestrictionPush>, alreadySent: Map<ChannelId, IdeRestrictionDto>): IdeRestrictionPushPlan {
  val (unchanged, toSend) = current.partition { alreadySent[it.channelId] == it.payload }
  return IdeRestrictionPushPlan(toSend, unchanged.associate { it.channelId to it.payload })
}
