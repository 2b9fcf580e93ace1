package com.jetbrains.toolbox.rpc

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits at once and then every [period].
 */
internal fun tickerFlow(period: Duration): Flow<Unit> = flow {
  while (true) {
    emit(Unit)
    delay(period)
  }
}
