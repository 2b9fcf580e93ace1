/*
 * Runs one restartable worker per distinct key across successive collection snapshots. An element
 * whose key has an active worker is emitted into that worker's replay-1 flow; otherwise a fresh
 * worker is launched with its own flow and registered in a shared map, which it removes itself
 * from on completion. Workers whose keys are absent from a snapshot are cancelled and joined
 * before the next snapshot is processed.
 */
package com.jetbrains.toolbox.tools

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Launch automatically restartable workers for each of a collection of data elements.
 */
suspend fun <T, K> Flow<Collection<T>>.launchOnEachUnique(keySelector: T.() -> K, action: suspend CoroutineScope.(Flow<T>) -> Unit) {
    supervisorScope {
        val ongoing = ConcurrentHashMap<K, WorkerValue<T>>()
        this@launchOnEachUnique.collect { latestValue ->
            val defunct = mutableSetOf<K>()
            latestValue.forEach { data ->
                val key = keySelector(data)
                defunct.add(key)

                ongoing[key]?.apply {
                    if (job.isActive) {
                        stateFlow.emit(data)
                        return@forEach
                    }
                }

                val share = MutableSharedFlow<T>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
                share.emit(data)
                // The lazy start ensures the map entry and completion handler exist before the
                // action runs.
                val job = launch(start = CoroutineStart.LAZY) {
                    action(share)
                }

                val wrapper = WorkerValue(job, share)
                ongoing[key] = wrapper
                job.invokeOnCompletion {
                    // The conditional remove keeps an entry that a newer worker for the same key
                    // has already put in its place.
                    ongoing.remove(key, wrapper)
                }
                job.start()
            }

            val cancelled = (ongoing.keys - defunct).mapNotNull { ongoing[it]?.job }
            cancelled.forEach(Job::cancel)
            cancelled.joinAll()
        }
    }
}
