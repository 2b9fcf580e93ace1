/*
 * On each collection, waits until every source flow has emitted, then for every change flattens
 * their latest collections into one set, dropping duplicates, and converts it through
 * manager.combineAndConvert.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class ProjectManagerImplStateCombine(
  private val flowArray: Array<Flow<Collection<DetectedProject>>>,
  private val manager: ProjectManagerImpl
) : Flow<ProjectManager.Model> {

  override suspend fun collect(collector: FlowCollector<ProjectManager.Model>) {
    combine(*flowArray) { values ->
      manager.combineAndConvert(values.toList().flatten().toSet())
    }.collect(collector)
  }
}
