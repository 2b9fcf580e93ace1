package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.FlowCollector

// Passes a list on only if some environment id matches the regex.
class FindEnvironmentFilterCollector(
  private val collector: FlowCollector<List<DevEnvironment>?>,
  private val regex: Regex
) : FlowCollector<List<DevEnvironment>?> {
  override suspend fun emit(value: List<DevEnvironment>?) {
    // A null or empty list is dropped, and `in` matches the regex anywhere in the id, not the
    // whole id.
    if (value?.any { regex in it.id.environmentId } == true) {
      collector.emit(value)
    }
  }
}
