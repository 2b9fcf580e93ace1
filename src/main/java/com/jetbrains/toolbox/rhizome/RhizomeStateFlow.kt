/*
 * Exposes a Rhizome read lambda as a StateFlow. Reading value evaluates the lambda against the
 * thread-bound database, or against the kernel's latest snapshot when none is bound. Collecting
 * runs the lambda as a reactive query in the kernel context and emits only changed results.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.asOf
import fleet.kernel.dbSource
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Simple implementation of a StateFlow derived from a Rhizome [query]
 */
internal class RhizomeStateFlow<T>(
  private val kernelCoroutineContext: CoroutineContext,
  private val read: () -> T
) : StateFlow<T> {

  override val value: T
    get() {
      return if (DbContext.threadBound.dbSource == null) {
        // No database bound to this thread: read against the latest kernel snapshot
        asOf(kernelCoroutineContext.dbSource.latest) {
          read()
        }
      } else {
        read()
      }
    }

  /**
   * Each access re-evaluates read rather than returning a stored value.
   */
  override val replayCache: List<T>
    get() = listOf(value)

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    // Uses the collector's own kernel context; if that lookup throws, it checks for cancellation
    // and falls back to the constructor's context.
    try {
      currentCoroutineContext().kernelCoroutineContext()
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      kernelCoroutineContext
    }.let {
      withContext(it) {
        query { read() }
          .asValuesFlow()
          .distinctUntilChanged()
          .collect(collector)
      }
    }
    // StateFlow.collect must never return, so it suspends here until cancelled if the query flow
    // completes.
    awaitCancellation()
  }

}
