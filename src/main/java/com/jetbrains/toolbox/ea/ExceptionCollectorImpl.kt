/*
 * Buffers logged throwables in a state flow, appending each new one and capping the list at
 * exceptionLimit so the oldest are dropped first.
 */
package com.jetbrains.toolbox.ea

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class ExceptionCollectorImpl(
    private val exceptionLimit: Int = 100,
) : ExceptionCollector {
    override val exceptions: MutableStateFlow<List<ExceptionData>> = MutableStateFlow(emptyList())

    override fun log(t: Throwable) {

        exceptions.update { unprocessedExceptions ->

            // Keep at most exceptionLimit entries, dropping the oldest ones
            val unprocessed = unprocessedExceptions.size
            if (unprocessed >= exceptionLimit) {
                Logger.warn("There are $unprocessed exceptions")

                val dropped = unprocessedExceptions.take(unprocessed - exceptionLimit + 1)
                dropped.forEach {
                    Logger.warn("Dropping ${it.t::class.simpleName}: ${it.t.message}")
                }
            }

            // Example with limit 100 and 100 pending: take lists 1 dropped entry, takeLast keeps
            // 99, and the new entry brings the count back to 100.
            unprocessedExceptions.takeLast(exceptionLimit - 1) + ExceptionData(t)
        }
    }
}
