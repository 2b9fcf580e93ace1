/*
 * Forwards every progress value it receives to collectProgress, together with the installation id
 * fixed at construction.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(private val chId: ToolInstallationId) : FlowCollector<Progress> {

  override suspend fun emit(value: Progress) {
    collectProgress(value, chId)
  }
}
