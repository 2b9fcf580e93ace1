package com.jetbrains.toolbox.fus

/**
 * Measures how long a step of the enterprise setup takes and reports the duration under [id].
 */
interface IDESMetrics {
  /** Runs [block] and reports its duration under [id]; returns what [block] returned. */
  suspend fun <T> measureDuration(id: String, block: suspend () -> T): T
}
