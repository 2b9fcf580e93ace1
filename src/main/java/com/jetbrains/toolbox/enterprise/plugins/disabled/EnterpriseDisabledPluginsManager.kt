package com.jetbrains.toolbox.enterprise.plugins.disabled

import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseDisabledPluginsManager(
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
) {

  /**
   * Removes the disabled plugin ids of [toolInstance] through the first manager that matches it.
   * Failures are logged unless the coroutine has been cancelled.
   */
  suspend fun removeDisabledPluginsFile(toolInstance: ToolInstance) {
    try {
      // Only the first matching manager is used; with no match there is nothing to remove, so the
      // call returns without logging.
      val toolDisabledPluginsManager = toolDisabledPluginsManagers.firstOrNull { it.matches(toolInstance) } ?: return
      toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance)
    } catch (e: Exception) {
      // Rethrows when the coroutine was cancelled, so cancellation propagates instead of being
      // logged as an error.
      currentCoroutineContext().ensureActive()
      Logger.error(e, "Can't remove disabled plugins file")
    }
  }

}
