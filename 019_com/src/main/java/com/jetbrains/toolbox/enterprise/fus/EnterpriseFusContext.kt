package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Carried in the coroutine context of one enterprise reconfiguration: the steps run under it log
 * their timing events with [id] through [statisticsManager].
 */
class EnterpriseFusContext(
  val id: UUID,
  val statisticsManager: StatisticsManager,
) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<EnterpriseFusContext>
}

/**
 * Runs [block] as one enterprise reconfiguration: under a new [EnterpriseFusContext] with a fresh id.
 */
suspend fun <T> withFusContext(statisticsManager: StatisticsManager, block: suspend CoroutineScope.() -> T): T =
  withContext(EnterpriseFusContext(UUID.randomUUID(), statisticsManager), block)
