/*
 * Keeps one worker coroutine per key taken from each entity of every emitted collection, and hands
 * later entities with the same key to that worker. Each worker reads a replaying shared flow, and
 * its job and flow are stored together in the shared map. After each emission, workers whose keys
 * were absent are cancelled, and the collector waits for them to finish.
 */
package com.jetbrains.toolbox.tools

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

class LaunchOnEachUniqueCollector(
  private val keySelector: (Any) -> Any,
  private val map: ConcurrentHashMap<Any, WorkerValue<Any>>,
  private val scope: CoroutineScope,
  private val action: suspend CoroutineScope.(Flow<Any>) -> Unit,
) : FlowCollector<Collection<Any>> {
  override suspend fun emit(value: Collection<Any>) {
    val keys = mutableSetOf<Any>()
    value.forEach { entity ->
      val key = keySelector(entity)
      keys.add(key)
      val existing = map[key]
      // A finished or cancelled job under this key counts as missing, so a fresh worker and flow
      // replace it.
      if (existing != null && existing.job.isActive) {
        existing.stateFlow.emit(entity)
      } else {
        // The new flow already holds the current entity before its worker starts.
        val flow = MutableSharedFlow<Any>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        flow.emit(entity)
        // The job starts lazily so that its map entry and completion handler exist before the
        // action can finish. Removing with the value as well leaves a newer worker under the same
        // key in place.
        val job = scope.launch(start = CoroutineStart.LAZY) { action(flow) }
        val newValue = WorkerValue(job, flow)
        map[key] = newValue
        job.invokeOnCompletion { map.remove(key, newValue) }
        job.start()
      }
    }
    // Workers whose keys are no longer present are cancelled and awaited.
    map.keys.minus(keys).mapNotNull { map[it]?.job }.apply { forEach { it.cancel() } }.joinAll()
  }
}
