package com.jetbrains.toolbox.enterprise.fus

import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.UUID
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
