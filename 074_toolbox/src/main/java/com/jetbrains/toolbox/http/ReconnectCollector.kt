/*
 * Ignores each emitted Int and instead applies the delay read from the notifier's environment
 * config.
 */
package com.jetbrains.toolbox.http

import kotlinx.coroutines.flow.FlowCollector

class ReconnectCollector(private val updateDelayCollector: UpdateDelayCollector) : FlowCollector<Int> {

   override suspend fun emit(value: Int) {
      updateDelayCollector.notifier.applyDelay(updateDelayCollector.notifier.environment.config.delay)
   }
}
